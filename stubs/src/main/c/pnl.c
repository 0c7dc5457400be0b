/*
 * Stand-in for the native PNL library: the JNI functions behind PNLWrapper.learnParams and
 * PNLWrapper.query, working on the network files they are given.
 *
 * A network file holds a ModelDomain element (VarAssociations: a node type per node; NodeTypes:
 * "1:k" per type, k states) and a Graph element (a line "i:" per node, with "j_(c)" for each child
 * and "k_(p)" for each parent). A model file is <PNLObjects version="1.1"><BNet TypeName="BNet">,
 * the two elements of the input unchanged, then a <CPD Node="i"> per node: its conditional table,
 * parent configurations in order (parents by ascending index, the first parent most significant),
 * the node's states in order within each.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int n;          /* number of nodes */
    int *states;    /* states of each node */
    int *nparents;  /* parents of each node */
    int **parents;  /* the parents, ascending */
    int *configs;   /* parent configurations of each node */
    double **cpd;   /* configs * states entries per node */
    char *domain;   /* the ModelDomain element as written in the file */
    char *graph;    /* the Graph element as written in the file */
} net_t;

static __thread char err[512];

static int fail(const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(err, sizeof err, fmt, ap);
    va_end(ap);
    return -1;
}

static char *read_file(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *buf = malloc(size + 1);
    if (fread(buf, 1, size, f) != (size_t) size) size = 0;
    buf[size] = 0;
    fclose(f);
    return buf;
}

/* The element <name ...>...</name> in text: its whole text (a copy) and its content (in text). */
static char *element(const char *text, const char *name, const char **content, size_t *content_len) {
    char open[64], close[64];
    snprintf(open, sizeof open, "<%s", name);
    snprintf(close, sizeof close, "</%s>", name);
    const char *start = strstr(text, open);
    while (start && start[strlen(open)] != ' ' && start[strlen(open)] != '>')
        start = strstr(start + 1, open);
    if (!start) return NULL;
    const char *inner = strchr(start, '>');
    const char *end = inner ? strstr(inner, close) : NULL;
    if (!end) return NULL;
    *content = inner + 1;
    *content_len = end - inner - 1;
    size_t len = end + strlen(close) - start;
    char *copy = malloc(len + 1);
    memcpy(copy, start, len);
    copy[len] = 0;
    return copy;
}

static void free_net(net_t *net) {
    for (int i = 0; i < net->n; i++) {
        if (net->parents) free(net->parents[i]);
        if (net->cpd) free(net->cpd[i]);
    }
    free(net->states); free(net->nparents); free(net->parents); free(net->configs); free(net->cpd);
    free(net->domain); free(net->graph);
    memset(net, 0, sizeof *net);
}

/* Reads the domain and the graph of a network file; with_cpd also reads its CPDs. */
static int parse_net(const char *path, net_t *net, int with_cpd) {
    memset(net, 0, sizeof *net);
    char *text = read_file(path);
    if (!text) return fail("cannot read %s", path);
    const char *c, *gc;
    size_t clen, glen;
    int rc = 0, ntypes = 0, *assoc = NULL, *types = NULL;
    char *p, *e;
    net->domain = element(text, "ModelDomain", &c, &clen);
    net->graph = element(text, "Graph", &gc, &glen);
    char *va = net->domain ? element(net->domain, "VarAssociations", &c, &clen) : NULL;
    if (!net->graph || !va) { rc = fail("%s has no ModelDomain, VarAssociations or Graph", path); goto done; }
    free(va);
    assoc = malloc(sizeof(int) * (clen + 1));
    for (size_t i = 0; i < clen; i++) {
        if (c[i] >= '0' && c[i] <= '9') {
            assoc[net->n++] = (int) strtol(c + i, &e, 10);
            i = e - c - 1;
        }
    }
    char *nt = element(net->domain, "NodeTypes", &c, &clen);
    if (!nt || net->n == 0) { free(nt); rc = fail("%s has no NodeTypes or no nodes", path); goto done; }
    free(nt);
    types = malloc(sizeof(int) * (clen + 1));
    for (size_t i = 0; i < clen; i++) {
        if (c[i] == ':') types[ntypes++] = (int) strtol(c + i + 1, NULL, 10);
    }
    int n = net->n;
    net->states = calloc(n, sizeof(int));
    net->nparents = calloc(n, sizeof(int));
    net->parents = calloc(n, sizeof(int *));
    net->configs = calloc(n, sizeof(int));
    net->cpd = calloc(n, sizeof(double *));
    for (int i = 0; i < n; i++) {
        if (assoc[i] < 0 || assoc[i] >= ntypes || types[assoc[i]] < 1) {
            rc = fail("%s: node %d has no node type", path, i);
            goto done;
        }
        net->states[i] = types[assoc[i]];
        net->parents[i] = calloc(n, sizeof(int));
    }
    /* is_parent[child * n + parent], from both ends of each edge */
    char *is_parent = calloc((size_t) n * n, 1);
    char *graph_text = strndup(gc, glen), *save;
    for (char *line = strtok_r(graph_text, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        p = line;
        long node = strtol(p, &e, 10);
        if (e == p) continue;
        if (*e != ':' || node < 0 || node >= n) { rc = fail("%s: bad graph line %s", path, line); break; }
        p = e + 1;
        for (;;) {
            while (*p == ' ' || *p == '\t' || *p == '\r') p++;
            if (!*p) break;
            long other = strtol(p, &e, 10);
            if (e == p || other < 0 || other >= n || strncmp(e, "_(", 2) != 0 || e[3] != ')'
                    || (e[2] != 'c' && e[2] != 'p')) {
                rc = fail("%s: bad graph line %s", path, line);
                break;
            }
            if (e[2] == 'c') is_parent[other * n + node] = 1;
            else is_parent[node * n + other] = 1;
            p = e + 4;
        }
        if (rc) break;
    }
    free(graph_text);
    for (int i = 0; i < n; i++) {
        net->configs[i] = 1;
        for (int j = 0; j < n; j++) {
            if (is_parent[i * n + j]) {
                net->parents[i][net->nparents[i]++] = j;
                net->configs[i] *= net->states[j];
            }
        }
    }
    free(is_parent);
    if (rc || !with_cpd) goto done;
    for (int i = 0; i < n; i++) {
        char tag[64];
        snprintf(tag, sizeof tag, "<CPD Node=\"%d\">", i);
        char *cpd = strstr(text, tag);
        int size = net->configs[i] * net->states[i];
        if (!cpd) { rc = fail("%s has no CPD for node %d", path, i); goto done; }
        net->cpd[i] = malloc(sizeof(double) * size);
        p = cpd + strlen(tag);
        for (int k = 0; k < size; k++) {
            net->cpd[i][k] = strtod(p, &e);
            if (e == p) { rc = fail("%s: CPD of node %d has fewer than %d entries", path, i, size); goto done; }
            p = e;
        }
    }
done:
    free(text); free(assoc); free(types);
    if (rc) free_net(net);
    return rc;
}

/* The index of node i's parent configuration in the joint state x. */
static int config_of(const net_t *net, int i, const int *x) {
    int cfg = 0;
    for (int k = 0; k < net->nparents[i]; k++) {
        int parent = net->parents[i][k];
        cfg = cfg * net->states[parent] + x[parent];
    }
    return cfg;
}

static int learn(const char *input, const char *observations, const char *model) {
    net_t net;
    if (parse_net(input, &net, 0)) return -1;
    int n = net.n, rc = 0, row = 0;
    char *text = read_file(observations);
    if (!text) { free_net(&net); return fail("cannot read %s", observations); }
    for (int i = 0; i < n; i++) net.cpd[i] = calloc(net.configs[i] * net.states[i], sizeof(double));
    int *x = malloc(sizeof(int) * n);
    char *save;
    for (char *line = strtok_r(text, "\n", &save); line && !rc; line = strtok_r(NULL, "\n", &save)) {
        char *p = line, *e;
        int count = 0;
        row++;
        for (;;) {
            while (*p == ' ' || *p == '\t' || *p == '\r') p++;
            if (!*p) break;
            long value = strtol(p, &e, 10);
            if (e == p) { rc = fail("%s: row %d is not a list of numbers", observations, row); break; }
            if (count < n && (value < 0 || value >= net.states[count])) {
                rc = fail("%s: row %d: state %ld of node %d is out of range", observations, row, value, count);
                break;
            }
            if (count < n) x[count] = (int) value;
            count++;
            p = e;
        }
        if (rc || count == 0) continue;
        if (count != n) { rc = fail("%s: row %d has %d values, not %d", observations, row, count, n); break; }
        for (int i = 0; i < n; i++) net.cpd[i][config_of(&net, i, x) * net.states[i] + x[i]] += 1;
    }
    free(x);
    free(text);
    FILE *out = rc ? NULL : fopen(model, "w");
    if (!rc && !out) rc = fail("cannot write %s", model);
    if (!rc) {
        fprintf(out, "<PNLObjects version=\"1.1\">\n<BNet TypeName=\"BNet\">\n%s\n%s\n", net.domain, net.graph);
        for (int i = 0; i < n; i++) {
            int k = net.states[i];
            fprintf(out, "<CPD Node=\"%d\">", i);
            for (int cfg = 0; cfg < net.configs[i]; cfg++) {
                double total = 0;
                for (int s = 0; s < k; s++) total += net.cpd[i][cfg * k + s];
                for (int s = 0; s < k; s++)
                    fprintf(out, "%.10g ", total > 0 ? net.cpd[i][cfg * k + s] / total : 1.0 / k);
            }
            fprintf(out, "</CPD>\n");
        }
        fprintf(out, "</BNet>\n</PNLObjects>\n");
        if (fclose(out)) rc = fail("cannot write %s", model);
    }
    free_net(&net);
    return rc;
}

/* P(qnode = qstate | evidence), summing the product of the CPDs over every joint state that agrees
 * with the evidence. */
static int query(const char *model, int nev, const int *ev_nodes, const int *ev_states, int qnode, int qstate,
        double *result) {
    net_t net;
    if (parse_net(model, &net, 1)) return -1;
    int n = net.n, rc = 0;
    int *fixed = malloc(sizeof(int) * n), *x = calloc(n, sizeof(int));
    for (int i = 0; i < n; i++) fixed[i] = -1;
    if (qnode < 0 || qnode >= n || qstate < 0 || qstate >= net.states[qnode])
        rc = fail("query node %d, state %d is out of range", qnode, qstate);
    for (int k = 0; k < nev && !rc; k++) {
        int node = ev_nodes[k], state = ev_states[k];
        if (node < 0 || node >= n || state < 0 || state >= net.states[node])
            rc = fail("evidence node %d, state %d is out of range", node, state);
        else if (fixed[node] >= 0 && fixed[node] != state)
            rc = fail("evidence has probability 0");
        else
            x[node] = fixed[node] = state;
    }
    double num = 0, den = 0;
    for (int done = rc; !done;) {
        double p = 1;
        for (int i = 0; i < n && p > 0; i++) p *= net.cpd[i][config_of(&net, i, x) * net.states[i] + x[i]];
        den += p;
        if (x[qnode] == qstate) num += p;
        done = 1;
        for (int i = n - 1; i >= 0; i--) {
            if (fixed[i] >= 0) continue;
            if (++x[i] < net.states[i]) { done = 0; break; }
            x[i] = 0;
        }
    }
    if (!rc && den <= 0) rc = fail("evidence has probability 0");
    if (!rc) *result = num / den;
    free(fixed); free(x);
    free_net(&net);
    return rc;
}

static void throw_io(JNIEnv *env) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), err);
}

static const char *chars(JNIEnv *env, jstring s) {
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void release(JNIEnv *env, jstring s, const char *c) {
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_com_quavonia_analytics_provider_PNLWrapper_learnParams(JNIEnv *env, jclass cls,
        jstring input, jstring observations, jstring model) {
    const char *in = chars(env, input), *obs = chars(env, observations), *out = chars(env, model);
    int rc = (!in || !obs || !out) ? fail("a file name is null") : learn(in, obs, out);
    release(env, input, in); release(env, observations, obs); release(env, model, out);
    if (rc) throw_io(env);
}

JNIEXPORT jfloat JNICALL Java_com_quavonia_analytics_provider_PNLWrapper_query(JNIEnv *env, jclass cls,
        jstring model, jintArray ev_nodes, jintArray ev_states, jint qnode, jint qstate) {
    const char *path = chars(env, model);
    jsize nev = ev_nodes ? (*env)->GetArrayLength(env, ev_nodes) : 0;
    jsize nst = ev_states ? (*env)->GetArrayLength(env, ev_states) : 0;
    jint *nodes = ev_nodes ? (*env)->GetIntArrayElements(env, ev_nodes, NULL) : NULL;
    jint *states = ev_states ? (*env)->GetIntArrayElements(env, ev_states, NULL) : NULL;
    double result = 0;
    int rc = !path ? fail("the model file name is null")
            : nev != nst ? fail("%d evidence nodes but %d states", nev, nst)
            : query(path, nev, nodes, states, qnode, qstate, &result);
    if (nodes) (*env)->ReleaseIntArrayElements(env, ev_nodes, nodes, JNI_ABORT);
    if (states) (*env)->ReleaseIntArrayElements(env, ev_states, states, JNI_ABORT);
    release(env, model, path);
    if (rc) throw_io(env);
    return (jfloat) result;
}
