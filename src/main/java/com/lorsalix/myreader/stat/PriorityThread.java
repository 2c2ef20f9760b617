/*
 * Passes only the name to Thread; priority and daemon status stay inherited from the creating
 * thread.
 */
package com.lorsalix.myreader.stat;

/**
 * A worker thread that carries a name, so it can be told apart in thread dumps and crash reports.
 */
public class PriorityThread extends Thread
{
    public PriorityThread(String name)
    {
        super(name);
    }
}
