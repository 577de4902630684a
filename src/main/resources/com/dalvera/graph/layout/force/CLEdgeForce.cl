/*
 * Edge attraction added to accel (one float2 per node), on top of what is already there. Same
 * formulas as NoCLAccelerator.addEdgeForces: node i's edges are offset[i] until offset[i + 1] in
 * neighbor and weight, and every edge is listed from both of its nodes.
 *
 * Prepended by CLEdgeForce:
 *   EDGE_FORCE_AT(r, r_in, w), or SPRING_EDGE_FORCE and SPRING_EDGE_FORCE_AT(r, r_in, w, springLength)
 *   DEVICE_TYPE_GPU, L_SIZE_X, L_SIZE_Y   (work-group size of edgeForcesGPU)
 */

/* ForceBuilder.tinyValueSq */
#define TINY_VALUE_SQ 1.5625E-6f

#ifdef SPRING_EDGE_FORCE
#define EDGE_FORCE(r, r_in, w) SPRING_EDGE_FORCE_AT(r, r_in, w, springLength)
#else
#define EDGE_FORCE(r, r_in, w) EDGE_FORCE_AT(r, r_in, w)
#endif

/* force on node i from its edges e in [first, last) taken every step-th */
float2 edgeForceSum(
    const int i, const int first, const int last, const int step, const float edgeForceCoeff,
    __global const float* x, __global const float* y, __global const float* radius,
    __global const int* neighbor, __global const float* weight
#ifdef SPRING_EDGE_FORCE
    , const float springLength
#endif
    )
{
    const float xi = x[i];
    const float yi = y[i];
    const float ri = radius[i];
    float2 sum = (float2)(0.0f, 0.0f);
    for (int e = first; e < last; e += step) {
        const int j = neighbor[e];
        if (j != i) {
            const float dx = x[j] - xi;
            const float dy = y[j] - yi;
            const float r = sqrt(dx * dx + dy * dy + TINY_VALUE_SQ);
            const float r_in = r - ri - radius[j];
            const float k = edgeForceCoeff * EDGE_FORCE(r, r_in, weight[e]);
            sum += k * (float2)(dx, dy);
        }
    }
    return sum;
}

#ifdef SPRING_EDGE_FORCE
#define SPRING_LENGTH , springLength
#else
#define SPRING_LENGTH
#endif

#ifdef DEVICE_TYPE_GPU

/*
 * Range: global (L_SIZE_X * ceil(nodeCount / L_SIZE_Y), L_SIZE_Y), local (L_SIZE_X, L_SIZE_Y).
 * Each work group takes L_SIZE_Y nodes, one per row, and the L_SIZE_X work items of a row share
 * that node's edges. Nodes past nodeCount have empty offset ranges and are left alone.
 */
__kernel __attribute__((reqd_work_group_size(L_SIZE_X, L_SIZE_Y, 1)))
void edgeForcesGPU(
    const float edgeForceCoeff,
    __global float2* accel,
    __global const float* x,
    __global const float* y,
    __global const float* radius,
    __global const int* offset,
    __global const int* neighbor,
    __global const float* weight
#ifdef SPRING_EDGE_FORCE
    , const float springLength
#endif
    )
{
    __local float2 part[L_SIZE_Y][L_SIZE_X];

    const int lx = get_local_id(0);
    const int ly = get_local_id(1);
    const int i = get_group_id(0) * L_SIZE_Y + ly;
    const int first = offset[i];
    const int last = offset[i + 1];

    part[ly][lx] = first < last
        ? edgeForceSum(i, first + lx, last, L_SIZE_X, edgeForceCoeff, x, y, radius, neighbor, weight SPRING_LENGTH)
        : (float2)(0.0f, 0.0f);
    barrier(CLK_LOCAL_MEM_FENCE);

    if (lx == 0 && first < last) {
        float2 sum = part[ly][0];
        for (int k = 1; k < L_SIZE_X; k++) sum += part[ly][k];
        accel[i] += sum;
    }
}

#endif

/* Range: global nodeCount, any local size; one node per work item. */
__kernel void edgeForcesCPU(
    const float edgeForceCoeff,
    __global float2* accel,
    __global const float* x,
    __global const float* y,
    __global const float* radius,
    __global const int* offset,
    __global const int* neighbor,
    __global const float* weight
#ifdef SPRING_EDGE_FORCE
    , const float springLength
#endif
    )
{
    const int i = get_global_id(0);
    accel[i] += edgeForceSum(i, offset[i], offset[i + 1], 1, edgeForceCoeff, x, y, radius, neighbor, weight SPRING_LENGTH);
}
