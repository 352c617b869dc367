/*
 * A list of pooled nodes: head is the sentinel of a circular doubly linked list, linked to itself
 * while the list is empty.
 */
package collection;

import app.loader.ListHead;

public final class LogWriter {
    public final ListHead head = new ListHead();

    public LogWriter() {
        head.next = head;
        head.prev = head;
    }
}
