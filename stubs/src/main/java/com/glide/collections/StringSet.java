// Stand-in for the platform's StringSet: a LinkedHashSet of String.
package com.glide.collections;

import java.util.LinkedHashSet;

public class StringSet extends LinkedHashSet<String> {
    private static final long serialVersionUID = 1L;
}
