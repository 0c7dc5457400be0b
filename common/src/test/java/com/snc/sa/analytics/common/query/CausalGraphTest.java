/*
 * Checks CausalGraph on single-letter vertices. Creation drops self-loops, repeated edges and
 * edges that would close a cycle, reduce keeps paths between the kept vertices, and
 * connectSubGraphs joins the parts so that topoSort still respects every edge.
 */
package com.snc.sa.analytics.common.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.snc.sa.analytics.common.model.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.jgrapht.graph.DefaultEdge;
import org.junit.Test;

public class CausalGraphTest {

    /**
     * The first character is the source and the rest is the target, so "ab" is the edge from a to
     * b.
     */
    private static CausalGraph<String, DefaultEdge> graph(String... edges) {
        List<Pair<String, String>> pairs = new ArrayList<>();
        for (String edge : edges) {
            pairs.add(new Pair<>(edge.substring(0, 1), edge.substring(1)));
        }
        return CausalGraph.createCausalGraph(pairs);
    }

    private static String edges(CausalGraph<String, DefaultEdge> graph) {
        List<String> edges = new ArrayList<>();
        for (Pair<String, String> edge : graph.getEdges()) {
            edges.add(edge.getFirst() + edge.getSecond());
        }
        edges.sort(null);
        return edges.toString();
    }

    @Test
    public void createSkipsSelfLoopsRepeatsAndCycles() {
        // Here aa is a self-loop, the second ab is a repeat, and ca would close the cycle a, b, c,
        // a.
        assertEquals("[ab, bc]", edges(graph("ab", "bc", "aa", "ab", "ca")));
    }

    @Test
    public void reduceKeepsPathsBetweenKeptVerticesAndDropsImpliedEdges() {
        CausalGraph<String, DefaultEdge> graph = graph("ab", "bc", "ac", "cd");
        // Removing c turns b-c-d into bd and a-c-d into ad, and ad is dropped because a to b to d
        // already implies it.
        graph.reduce(new HashSet<>(Arrays.asList("a", "b", "d")));

        assertEquals("[ab, bd]", edges(graph));
    }

    @Test
    public void connectSubGraphsHangsEachOtherPartUnderTheFirstVertex() {
        CausalGraph<String, DefaultEdge> graph = graph("ab", "dc", "ec");
        graph.connectSubGraphs();

        assertEquals("[ab, ad, dc, ec]", edges(graph));
        List<String> order = graph.topoSort();
        for (Pair<String, String> edge : graph.getEdges()) {
            assertTrue(order.toString(), order.indexOf(edge.getFirst()) < order.indexOf(edge.getSecond()));
        }
    }
}
