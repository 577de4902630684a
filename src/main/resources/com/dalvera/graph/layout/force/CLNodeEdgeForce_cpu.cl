/*
 * Node-node repulsion plus edge attraction, one float2 per node written to accel (the host adds
 * drag and gravity). Same formulas as NoCLAccelerator.addNodeNodeForces and addEdgeForces.
 *
 * Prepended by CLNodeEdgeForce:
 *   NODE_FORCE_AT(inv_r)
 *   EDGE_FORCE_AT(r, r_in, w), or SPRING_EDGE_FORCE and SPRING_EDGE_FORCE_AT(r, r_in, w, springLength)
 *   NO_OVERLAP, NO_OVERLAP_BOOST, MIN_DISTANCE_COEFF   (no-overlap variant)
 *   EDGE_REPULSION                                     (repulsion scaled by both node weights)
 *   MULTI_PART                                         (only nodes of the same part repel)
 *
 * Range: global ceil(nodeCount / 4), any local size; work item g takes nodes 4g to 4g + 3 (the
 * node buffers are padded to 256 elements, so the vector loads stay inside them).
 */

/* ForceBuilder.tinyValue and tinyValueSq */
#define TINY_VALUE 1.25E-3f
#define TINY_VALUE_SQ 1.5625E-6f

#ifdef SPRING_EDGE_FORCE
#define EDGE_FORCE(r, r_in, w) SPRING_EDGE_FORCE_AT(r, r_in, w, springLength)
#else
#define EDGE_FORCE(r, r_in, w) EDGE_FORCE_AT(r, r_in, w)
#endif

__kernel void nodeEdgeForce(
    const float nodeForceCoeff,
    const float edgeForceCoeff,
    const int nodeCount,
    __global float2* accel,
    __global const float* x,
    __global const float* y,
    __global const float* radius,
#ifdef EDGE_REPULSION
    __global const float* weight,
#endif
#ifdef MULTI_PART
    __global const int* partId,
#endif
    __global const int* offset,
    __global const int* neighbor,
    __global const float* edgeWeight
#ifdef SPRING_EDGE_FORCE
    , const float springLength
#endif
    )
{
    const int g = get_global_id(0);
    const int first = 4 * g;
    if (first >= nodeCount) return;

    const float4 xi = vload4(g, x);
    const float4 yi = vload4(g, y);
#ifdef NO_OVERLAP
    const float4 ri = vload4(g, radius);
#endif
#ifdef EDGE_REPULSION
    const float4 wi = vload4(g, weight);
#endif
#ifdef MULTI_PART
    const int4 pi = vload4(g, partId);
#endif

    /* a node against itself adds dx = dy = 0 */
    float4 sx = (float4)(0.0f);
    float4 sy = (float4)(0.0f);
    for (int j = 0; j < nodeCount; j++) {
        const float4 dx = xi - x[j];
        const float4 dy = yi - y[j];
#ifdef NO_OVERLAP
        const float4 rij = ri + radius[j];
        const float4 r = sqrt(dx * dx + dy * dy + TINY_VALUE_SQ);
        const float4 inv_r = 1.0f / fmax(r - rij + 2.0f, TINY_VALUE);
        float4 f = NODE_FORCE_AT(inv_r);
        f = select(f, f * NO_OVERLAP_BOOST, rij * MIN_DISTANCE_COEFF / r >= 1.0f);
#else
        const float4 inv_r = rsqrt(dx * dx + dy * dy + TINY_VALUE_SQ);
        float4 f = NODE_FORCE_AT(inv_r);
#endif
#ifdef EDGE_REPULSION
        f *= wi * weight[j];
#endif
#ifdef MULTI_PART
        f = select((float4)(0.0f), f, pi == (int4)(partId[j]));
#endif
        sx += f * dx;
        sy += f * dy;
    }

    float nx[4], ny[4];
    vstore4(sx, 0, nx);
    vstore4(sy, 0, ny);

    /* offsets/neighbors/edgeWeight: node i's edges are offset[i] until offset[i + 1] */
    for (int n = 0; n < 4 && first + n < nodeCount; n++) {
        const int i = first + n;
        const float xn = x[i];
        const float yn = y[i];
        const float rn = radius[i];
        float2 edgeSum = (float2)(0.0f, 0.0f);
        const int last = offset[i + 1];
        for (int e = offset[i]; e < last; e++) {
            const int j = neighbor[e];
            if (j != i) {
                const float dx = x[j] - xn;
                const float dy = y[j] - yn;
                const float r = sqrt(dx * dx + dy * dy + TINY_VALUE_SQ);
                const float r_in = r - rn - radius[j];
                const float k = edgeForceCoeff * EDGE_FORCE(r, r_in, edgeWeight[e]);
                edgeSum += k * (float2)(dx, dy);
            }
        }
        accel[i] = nodeForceCoeff * (float2)(nx[n], ny[n]) + edgeSum;
    }
}
