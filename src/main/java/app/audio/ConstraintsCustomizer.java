/*
 * Edits the given MediaConstraints in place; nothing is returned, so every change must go into
 * that object.
 */
package app.audio;

import org.webrtc.MediaConstraints;

/** A last change to the audio constraints, after AudioPipelineConfigurer has added its own. */
public interface ConstraintsCustomizer {
    void apply(MediaConstraints constraints);
}
