// Stand-in for the platform's StringList: an ArrayList of String.
package com.glide.collections;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
    private static final long serialVersionUID = 1L;
}
