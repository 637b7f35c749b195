/*
 * Keeps an intrusive doubly linked list of ListNode objects, tracking head, tail and size. append
 * links at the tail, remove unlinks a member and returns the new head, and clear detaches the ends
 * and resets the count.
 */
package tools;

public final class NodeChain {
   public ListNode head = null;
   public ListNode tail = null;
   public int count = 0;

   public final void append(ListNode node) {
      if(this.head == null) {
         this.tail = node;
         this.head = node;
      } else {
         // Link after the old tail, point back to it, then advance tail.
         this.tail.next = node;
         this.tail.next.prev = this.tail;
         this.tail = this.tail.next;
      }

      ++this.count;
   }

   public final void clear() {
      if(this.head != null) {
         // Only head.next and tail.prev are cut; interior nodes keep their links.
         this.head.next = null;
         if(this.head != this.tail) {
            this.tail.prev = null;
         }

         this.tail = null;
         this.head = null;
         this.count = 0;
      }

      // Runs even when the chain was already empty.
      System.gc();
   }

   /**
    * node must belong to this chain, since count is decremented regardless.
    */
   public final ListNode remove(ListNode node) {
      if(node == this.head && node == this.tail) {
         this.head = null;
         this.tail = null;
      } else if(node == this.head) {
         this.head = node.next;
         // node is reassigned to the successor, so the removed head keeps its next link.
         node = node.next;
         node.prev = null;
      } else if(node == this.tail) {
         this.tail = node.prev;
         this.tail.next = null;
         node.prev = null;
      } else {
         node.next.prev = node.prev;
         node.prev.next = node.next;
         node.next = null;
         node.prev = null;
      }

      --this.count;
      return this.head;
   }
}
