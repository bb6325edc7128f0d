/*
 * Speakers allowed in an InkAi chat history.
 */
package run.halo.ai.models.inkai.api;

public enum ChatRole {
    HUMAN,
    ASSISTANT
}
