/*
 * Names a tree with an id and holds its root TreeNode, which stays null until setRoot is called.
 */
package com.lanlaria.safe.client;

public class Tree
{
    private String      id;
    private TreeNode treenode;
    
    public Tree(String id)
    {
        this.id      = id;
        this.treenode  = null;
    }
    
    public void setRoot(TreeNode treenode)
    {
        this.treenode = treenode;
    }
    
    public TreeNode getRoot()
    {
        return treenode;
    }
    
    public void setId(String id)
    {
        this.id = id;
    }
    
    public String getId()
    {
        return this.id;
    }
    
}
