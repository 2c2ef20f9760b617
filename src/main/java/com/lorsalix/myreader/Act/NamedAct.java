/*
 * Passes a name straight to BaseAct and adds no behaviour of its own.
 */
package com.lorsalix.myreader.Act;

public class NamedAct extends BaseAct
{
    public NamedAct(String name)
    {
        super(name);
    }
}
