package org.dalbelio.phonesentry.privileged;

// The CPU sampler that Shizuku runs as a user service (CpuSamplerUserService); destroy() is Shizuku's
// reserved transaction code for tearing a user service down.
interface ICpuSamplerService {
    void destroy() = 16777114;
    String sampleSnapshot() = 1;
}
