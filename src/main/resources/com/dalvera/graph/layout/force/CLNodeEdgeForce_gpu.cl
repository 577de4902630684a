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
 *   L_SIZE_X, L_SIZE_Y                                 (work-group size)
 *
 * Range: global (alignedCount, L_SIZE_Y), local (L_SIZE_X, L_SIZE_Y), where alignedCount is
 * numTiles * L_SIZE_X * L_SIZE_Y. Work item (i, row) takes node i against one row of every tile of
 * L_SIZE_X * L_SIZE_Y nodes and every L_SIZE_Y-th edge of node i; the rows are summed at the end.
 */

/* ForceBuilder.tinyValue and tinyValueSq */
#define TINY_VALUE 1.25E-3f
#define TINY_VALUE_SQ 1.5625E-6f

#define TILE_SIZE (L_SIZE_X * L_SIZE_Y)

#ifdef SPRING_EDGE_FORCE
#define EDGE_FORCE(r, r_in, w) SPRING_EDGE_FORCE_AT(r, r_in, w, springLength)
#else
#define EDGE_FORCE(r, r_in, w) EDGE_FORCE_AT(r, r_in, w)
#endif

__kernel __attribute__((reqd_work_group_size(L_SIZE_X, L_SIZE_Y, 1)))
void nodeEdgeForce(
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
    __global const float* edgeWeight,
#ifdef SPRING_EDGE_FORCE
    const float springLength,
#endif
    const int numTiles)
{
    __local float tileX[TILE_SIZE];
    __local float tileY[TILE_SIZE];
#ifdef NO_OVERLAP
    __local float tileR[TILE_SIZE];
#endif
    /* node weight (1 without EDGE_REPULSION), 0 past nodeCount */
    __local float tileW[TILE_SIZE];
#ifdef MULTI_PART
    __local int tileP[TILE_SIZE];
#endif
    __local float2 rowSum[TILE_SIZE];

    const int i = get_global_id(0);
    const int lx = get_local_id(0);
    const int ly = get_local_id(1);
    const int li = ly * L_SIZE_X + lx;
    const bool isNode = i < nodeCount;

    const float xi = isNode ? x[i] : 0.0f;
    const float yi = isNode ? y[i] : 0.0f;
    const float ri = isNode ? radius[i] : 0.0f;
#ifdef EDGE_REPULSION
    const float wi = isNode ? weight[i] : 0.0f;
#endif
#ifdef MULTI_PART
    const int pi = isNode ? partId[i] : -1;
#endif

    float2 nodeSum = (float2)(0.0f, 0.0f);
    for (int t = 0; t < numTiles; t++) {
        const int j = t * TILE_SIZE + li;
        const bool isTileNode = j < nodeCount;
        tileX[li] = isTileNode ? x[j] : 0.0f;
        tileY[li] = isTileNode ? y[j] : 0.0f;
#ifdef NO_OVERLAP
        tileR[li] = isTileNode ? radius[j] : 0.0f;
#endif
#ifdef EDGE_REPULSION
        tileW[li] = isTileNode ? weight[j] : 0.0f;
#else
        tileW[li] = isTileNode ? 1.0f : 0.0f;
#endif
#ifdef MULTI_PART
        tileP[li] = isTileNode ? partId[j] : -1;
#endif
        barrier(CLK_LOCAL_MEM_FENCE);

        /* node i against itself adds dx = dy = 0 */
        for (int k = ly * L_SIZE_X; k < (ly + 1) * L_SIZE_X; k++) {
#ifdef MULTI_PART
            if (tileP[k] == pi) {
#endif
            const float dx = xi - tileX[k];
            const float dy = yi - tileY[k];
#ifdef NO_OVERLAP
            const float rij = ri + tileR[k];
            const float r = sqrt(dx * dx + dy * dy + TINY_VALUE_SQ);
            const float inv_r = 1.0f / fmax(r - rij + 2.0f, TINY_VALUE);
            float f = NODE_FORCE_AT(inv_r);
            if (rij * MIN_DISTANCE_COEFF / r >= 1.0f) f *= NO_OVERLAP_BOOST;
#else
            const float inv_r = rsqrt(dx * dx + dy * dy + TINY_VALUE_SQ);
            float f = NODE_FORCE_AT(inv_r);
#endif
#ifdef EDGE_REPULSION
            f *= wi * tileW[k];
#else
            f *= tileW[k];
#endif
            nodeSum += f * (float2)(dx, dy);
#ifdef MULTI_PART
            }
#endif
        }
        barrier(CLK_LOCAL_MEM_FENCE);
    }

    /* offsets/neighbors/edgeWeight: node i's edges are offset[i] until offset[i + 1] */
    float2 edgeSum = (float2)(0.0f, 0.0f);
    if (isNode) {
        const int last = offset[i + 1];
        for (int e = offset[i] + ly; e < last; e += L_SIZE_Y) {
            const int j = neighbor[e];
            if (j != i) {
                const float dx = x[j] - xi;
                const float dy = y[j] - yi;
                const float r = sqrt(dx * dx + dy * dy + TINY_VALUE_SQ);
                const float r_in = r - ri - radius[j];
                const float k = edgeForceCoeff * EDGE_FORCE(r, r_in, edgeWeight[e]);
                edgeSum += k * (float2)(dx, dy);
            }
        }
    }

    rowSum[li] = nodeForceCoeff * nodeSum + edgeSum;
    barrier(CLK_LOCAL_MEM_FENCE);

    if (ly == 0 && isNode) {
        float2 sum = rowSum[lx];
        for (int row = 1; row < L_SIZE_Y; row++) sum += rowSum[row * L_SIZE_X + lx];
        accel[i] = sum;
    }
}
