/*
 * Bare doubly linked node; NodeChain sets and clears both links.
 */
package tools;

public class ListNode {
   public ListNode next = null;
   public ListNode prev = null;
}
