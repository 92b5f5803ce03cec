/*
 * Keeps a bounded FIFO of recent samples guarded by lockObj, dropping the oldest once the size
 * exceeds the length passed to the constructor. GetAll returns a copy of the whole queue and marks
 * every queued sample as read. GetNotRead copies only the samples not yet marked and marks them,
 * so it returns each queued sample at most once.
 */
package com.valvizo.sismografo;

import java.util.LinkedList;
import java.util.Queue;

public class Vector3DQueue
{
    Queue<Vector3D> coda=new LinkedList<Vector3D>();
    int m_length =5;
    private Object lockObj=new Object();

    private Vector3D m_last=null;


    public Vector3DQueue(int length){
        m_length =length;
    }

    public void Reset(){
        synchronized (lockObj)
        {
            coda.clear();
        }
    }
    public void Add(Vector3D t)
    {
        synchronized (lockObj){
            coda.add(t);
            // Example: with length 3, adding a fourth sample removes the oldest, so the size stays
            // at 3.
            if(coda.size()> m_length)
                coda.remove();
        }
        // Set after the lock is released, so it tracks the latest Add even when Reset has emptied
        // the queue.
        m_last=t;
    }

    public Vector3D GetLastAdded(){
        return m_last;
    }

    public Queue<Vector3D> GetAll()
    {
        Queue<Vector3D> rt;
        synchronized (lockObj){
            rt=(Queue<Vector3D>)((LinkedList)coda).clone();
            for(Vector3D c:coda)
                c.setRead(true);
        }
        return rt;
    }
    /**
     * Reused on every call; the method returns a clone so callers are not affected when the next
     * call clears this list.
     */
    Queue<Vector3D> unread=new LinkedList<Vector3D>();
    public Queue<Vector3D> GetNotRead() {
        unread.clear();
        synchronized (lockObj) {
            for (Vector3D c : coda)
                if (!c.isRead()) {
                    unread.add(c);
                    c.setRead(true);
                }
        }
        return (Queue<Vector3D>) ((LinkedList<Vector3D>) unread).clone();
    }
}
