/*
 * Groups small event types, each wrapping the one or two values a user action produces: ids, a
 * sticker or emoticon string, a message, a topic or a position. Each value is set once in the
 * constructor and read through a getter. None of the types has setters. ResendMessageEvent and
 * DeleteMessageEvent carry the same Message payload, so only the event's class tells a receiver
 * which action was requested.
 */
package com.torderio.android.chat.model;

public final class Event {

	public static final class TopicClickEvent{
        private String topicId;
        private String type;

        public String getType() {
            return type;
        }

        public String getTopicId() {
            return topicId;
        }

        /**
         * The topic id comes first, then the type. Both are Strings, so swapping them still
         * compiles.
         */
        public TopicClickEvent(String topicId, String type) {
            this.topicId = topicId;
            this.type = type;
        }
    }

     public static final class StickerClickEvent{
        /**
         * Package-private rather than private, so other code in this package can reassign it
         * directly.
         */
        String stickerId;

        public String getStickerId() {
            return stickerId;
        }

        public StickerClickEvent(String stickerId) {
            this.stickerId = stickerId;
        }
    }

    public static final class EmoticonClickEvent{
        /**
         * Same package-level access as stickerId in StickerClickEvent.
         */
        String emo;

        public String getEmo() {
            return emo;
        }

        public EmoticonClickEvent(String emo) {
            this.emo = emo;
        }
    }

    public static final class SelectPhotoEvent{
	    private long id;

        public long getId() {
            return id;
        }

        public SelectPhotoEvent(long id) {
            this.id = id;
        }
    }


    /**
     * Not final, unlike the four classes above, so this class and the ones after it can be
     * subclassed.
     */
    public static class ResendMessageEvent{

	    private Message message;

        public ResendMessageEvent(Message message) {
            this.message = message;
        }

        public Message getMessage() {
            return message;
        }
    }

    public static class LeaveGroupEvent{
        private TopicEntity topic;

        public TopicEntity getTopic() {
            return topic;
        }

        public LeaveGroupEvent(TopicEntity topic) {
            this.topic = topic;
        }
    }

    public static class DeleteMessageEvent{
        private Message message;

        public DeleteMessageEvent(Message message) {
            this.message = message;
        }

        public Message getMessage() {
            return message;
        }
    }

    public static class TextColorSelectEvent{
        private int position;

        public TextColorSelectEvent(int position) {
            this.position = position;
        }

        public int getPosition() {
            return position;
        }
    }
}
