// Stand-in for the Rong IM conversation model: only the conversation type the app counts.
package io.rong.imlib.model;

public class Conversation {
    public enum ConversationType { PRIVATE }
}
