package com.installshield.wizard;

import com.installshield.wizard.service.MutableOperationState;

/**
 * Stand-in for the installer framework's view of a progress renderer: a component with a public
 * no-arg constructor that the user interface shows while the renderer's action runs. It gets the
 * renderer once, then the action's operation state again and again.
 */
public interface ProgressRendererImpl {

    void initialize(ProgressRenderer renderer);

    void update(MutableOperationState state);
}
