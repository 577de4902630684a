/*
 * Node-node repulsion, nodeForceCoeff times the sum, one float2 per node written to accel. Same
 * formulas as NoCLAccelerator.addNodeNodeForces (single part).
 *
 * Prepended by CLNodeNodeForce:
 *   NODE_FORCE_AT(inv_r)
 *   NO_OVERLAP, NO_OVERLAP_BOOST, MIN_DISTANCE_COEFF   (no-overlap variant, radius argument)
 *   EDGE_REPULSION                                     (repulsion scaled by both node weights, weight argument)
 *   DEVICE_TYPE_GPU, L_SIZE_X, L_SIZE_Y                (work-group size of nodeForcesGPU)
 */

/* ForceBuilder.tinyValue and tinyValueSq */
#define TINY_VALUE 1.25E-3f
#define TINY_VALUE_SQ 1.5625E-6f

#ifdef DEVICE_TYPE_GPU

#define TILE_SIZE (L_SIZE_X * L_SIZE_Y)

/*
 * Range: global (numTiles * TILE_SIZE, L_SIZE_Y), local (L_SIZE_X, L_SIZE_Y). Work item (i, row)
 * takes node i against one row of every tile of TILE_SIZE nodes; the rows are summed at the end.
 */
__kernel __attribute__((reqd_work_group_size(L_SIZE_X, L_SIZE_Y, 1)))
void nodeForcesGPU(
    const float nodeForceCoeff,
    const int nodeCount,
    __global const float* x,
    __global const float* y,
#ifdef NO_OVERLAP
    __global const float* radius,
#endif
#ifdef EDGE_REPULSION
    __global const float* weight,
#endif
    __global float2* accel,
    const int numTiles)
{
    __local float tileX[TILE_SIZE];
    __local float tileY[TILE_SIZE];
#ifdef NO_OVERLAP
    __local float tileR[TILE_SIZE];
#endif
    /* node weight (1 without EDGE_REPULSION), 0 past nodeCount */
    __local float tileW[TILE_SIZE];
    __local float2 rowSum[TILE_SIZE];

    const int i = get_global_id(0);
    const int lx = get_local_id(0);
    const int ly = get_local_id(1);
    const int li = ly * L_SIZE_X + lx;
    const bool isNode = i < nodeCount;

    const float xi = isNode ? x[i] : 0.0f;
    const float yi = isNode ? y[i] : 0.0f;
#ifdef NO_OVERLAP
    const float ri = isNode ? radius[i] : 0.0f;
#endif
#ifdef EDGE_REPULSION
    const float wi = isNode ? weight[i] : 0.0f;
#endif

    float2 sum = (float2)(0.0f, 0.0f);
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
        barrier(CLK_LOCAL_MEM_FENCE);

        /* node i against itself adds dx = dy = 0 */
        for (int k = ly * L_SIZE_X; k < (ly + 1) * L_SIZE_X; k++) {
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
            sum += f * (float2)(dx, dy);
        }
        barrier(CLK_LOCAL_MEM_FENCE);
    }

    rowSum[li] = sum;
    barrier(CLK_LOCAL_MEM_FENCE);

    if (ly == 0 && isNode) {
        float2 total = rowSum[lx];
        for (int row = 1; row < L_SIZE_Y; row++) total += rowSum[row * L_SIZE_X + lx];
        accel[i] = nodeForceCoeff * total;
    }
}

#endif

/*
 * Range: global ceil(nodeCount / 8), any local size; work item g takes nodes 8g to 8g + 7 (the
 * node buffers are padded to 256 elements, so the vector loads stay inside them).
 */
__kernel void nodeForcesCPU(
    const float nodeForceCoeff,
    const int nodeCount,
    __global const float* x,
    __global const float* y,
#ifdef NO_OVERLAP
    __global const float* radius,
#endif
#ifdef EDGE_REPULSION
    __global const float* weight,
#endif
    __global float2* accel)
{
    const int g = get_global_id(0);
    const int first = 8 * g;
    if (first >= nodeCount) return;

    const float8 xi = vload8(g, x);
    const float8 yi = vload8(g, y);
#ifdef NO_OVERLAP
    const float8 ri = vload8(g, radius);
#endif
#ifdef EDGE_REPULSION
    const float8 wi = vload8(g, weight);
#endif

    /* a node against itself adds dx = dy = 0 */
    float8 sx = (float8)(0.0f);
    float8 sy = (float8)(0.0f);
    for (int j = 0; j < nodeCount; j++) {
        const float8 dx = xi - x[j];
        const float8 dy = yi - y[j];
#ifdef NO_OVERLAP
        const float8 rij = ri + radius[j];
        const float8 r = sqrt(dx * dx + dy * dy + TINY_VALUE_SQ);
        const float8 inv_r = 1.0f / fmax(r - rij + 2.0f, TINY_VALUE);
        float8 f = NODE_FORCE_AT(inv_r);
        f = select(f, f * NO_OVERLAP_BOOST, rij * MIN_DISTANCE_COEFF / r >= 1.0f);
#else
        const float8 inv_r = rsqrt(dx * dx + dy * dy + TINY_VALUE_SQ);
        float8 f = NODE_FORCE_AT(inv_r);
#endif
#ifdef EDGE_REPULSION
        f *= wi * weight[j];
#endif
        sx += f * dx;
        sy += f * dy;
    }

    float nx[8], ny[8];
    vstore8(nodeForceCoeff * sx, 0, nx);
    vstore8(nodeForceCoeff * sy, 0, ny);
    for (int n = 0; n < 8 && first + n < nodeCount; n++) accel[first + n] = (float2)(nx[n], ny[n]);
}
