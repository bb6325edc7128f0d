/*
 * One earlier turn of an InkAi chat: speaker and text.
 */
package run.halo.ai.models.inkai.api;

public record ChatHistory(ChatRole role, String message) {
}
