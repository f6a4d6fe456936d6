package top.telrilio.jukeboxmuse.common;

/** 队列里的一首歌：歌 + 谁点的。 */
public record QueueEntry(Song song, String requester) {}
