package com.tormeria.beautylibrary.opengl.gpuimage;

import java.util.ArrayList;
import java.util.List;

/**
 * A source filter with the targets it hands its output to.
 */
public abstract class GpuFilterBase {
    /**
     * Keeps insertion order and allows duplicates; getTargets returns this live list.
     */
    private final List<GlFilter> targets = new ArrayList<>();

    public void addTarget(GlFilter target) {
        targets.add(target);
    }

    public List<GlFilter> getTargets() {
        return targets;
    }

    public void clearTargets() {
        targets.clear();
    }
}
