package com.snc.sa.analytics.common.query;

import com.google.common.collect.Lists;
import com.quavonia.analytics.common.AnalyticsLog;
import com.snc.sa.analytics.common.model.Pair;

import java.util.List;
import java.util.Set;

import org.jgrapht.alg.TransitiveReduction;
import org.jgrapht.alg.connectivity.ConnectivityInspector;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.DirectedAcyclicGraph;

/**
 * The causal graph between a service's CIs: edges go from cause (parent) to effect (child).
 */
public class CausalGraph<V, E> extends DirectedAcyclicGraph<V, E> {
    private static final long serialVersionUID = 1L;
    private static AnalyticsLog fLog = AnalyticsLog.getLogger(CausalGraph.class);

    public CausalGraph(Class<? extends E> edgeClass) {
        super(edgeClass);
    }

    /**
     * An edge first to second per pair; a self-loop, a repeat, or an edge that would close a cycle
     * is skipped with a warning.
     */
    public static CausalGraph<String, DefaultEdge> createCausalGraph(List<Pair<String, String>> edges) {
        CausalGraph<String, DefaultEdge> graph = new CausalGraph<>(DefaultEdge.class);
        for (Pair<String, String> edge : edges) {
            graph.addVertex(edge.getFirst());
            // Vertices go in before the edge, so both CIs stay in the graph even when the edge is
            // skipped.
            graph.addVertex(edge.getSecond());
            try {
                if (graph.addEdge(edge.getFirst(), edge.getSecond()) == null) {
                    fLog.warn("Skipping repeated edge {} -> {}", edge.getFirst(), edge.getSecond());
                }
            } catch (IllegalArgumentException ex) {
                fLog.warn("Skipping edge {} -> {}: {}", edge.getFirst(), edge.getSecond(), ex.getMessage());
            }
        }
        return graph;
    }

    /**
     * Removes each vertex not kept, joining each of its predecessors to each of its successors so
     * paths between kept vertices survive, then drops every edge that a longer path implies.
     */
    public void reduce(Set<V> keep) {
        // Iterates a copy, because removeVertex changes vertexSet during the loop.
        for (V vertex : Lists.newArrayList(vertexSet())) {
            if (keep.contains(vertex)) {
                continue;
            }
            for (E in : incomingEdgesOf(vertex)) {
                for (E out : outgoingEdgesOf(vertex)) {
                    // The source already reaches the target through this vertex, so this edge
                    // cannot close a cycle. If the edge exists already, addEdge returns null and
                    // nothing changes.
                    addEdge(getEdgeSource(in), getEdgeTarget(out));
                }
            }
            removeVertex(vertex);
        }
        // Example: a->b, b->c and a->c, all kept, give a->b and b->c.
        TransitiveReduction.INSTANCE.reduce(this);
    }

    /**
     * Makes the first vertex in topological order of each other weakly connected part a child of the
     * first vertex of the whole graph, leaving one connected graph.
     */
    public void connectSubGraphs() {
        List<Set<V>> parts = new ConnectivityInspector<>(this).connectedSets();
        // This also keeps order.get(0) from running on an empty graph.
        if (parts.size() < 2) {
            return;
        }
        List<V> order = topoSort();
        // The other parts are not joined to root, so edges from it into them cannot close a cycle.
        V root = order.get(0);
        for (Set<V> part : parts) {
            if (part.contains(root)) {
                continue;
            }
            for (V vertex : order) {
                if (part.contains(vertex)) {
                    addEdge(root, vertex);
                    break;
                }
            }
        }
    }

    public List<Pair<V, V>> getEdges() {
        List<Pair<V, V>> edges = Lists.newArrayList();
        for (E edge : edgeSet()) {
            edges.add(new Pair<>(getEdgeSource(edge), getEdgeTarget(edge)));
        }
        return edges;
    }

    public List<V> topoSort() {
        // DirectedAcyclicGraph iterates in topological order, and the list is a copy.
        return Lists.newArrayList(iterator());
    }
}
