package com.lanlaria.safe.client;

public interface TreeNodeInterface
{
    /**
     * Using the data stored in this node return a String representation
     * @return a string of html.
     */
    public String WriteNode(boolean delayLoad,boolean thisOneAsParent,boolean returnOne);
    
    
}
