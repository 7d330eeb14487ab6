/*
 * Builds a sample tree and prints its markup from the constructor. main does not build the tree;
 * it lists the installed security providers instead.
 */
package com.lanlaria.safe.client;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Iterator;

public class TreeTestClient
{
    public TreeTestClient()
    {
        Tree tree = new Tree("SafeResources");
        tree.setRoot(new TreeNode("Top","Top","","img/folder_open.gif","img/folder_close.gif"));
        
        // Depths 0 through 4 each give 10 children to every node, so the tree holds
        // 10+100+1000+10000+100000 = 111110 nodes under the root.
        buildTree(0,tree.getRoot());
        
        // No node is flagged isNode, so every node with children meets the children-writing test,
        // and the entire tree is printed even though dochildren is false.
        System.out.println(tree.getRoot().WriteNode(true,false,false));
    }
    
    private void buildTree(int depth,TreeNode node)
    {
        // Nodes at depth 5 return here and keep a null children list.
        if (depth > 4 ) return;
        
        if (node.getChildren() == null)
            node.setChildren(new ArrayList());
        
        for (int a=0;a<10;a++ )
            node.getChildren().add(new TreeNode("Node "+ a,"Node "+ a,"","img/folder_open.gif","img/folder_close.gif"  ));
        
        Iterator i = node.getChildren().iterator();
        while(i.hasNext())
        {
            buildTree(depth +1,(TreeNode)i.next());    
        }
    }
    
    public static void main(String[] args)
    {
        Provider[] myProvider = Security.getProviders();
      
        System.out.print("Num of Providers :");
        System.out.println(myProvider.length);
      
        // Prints each provider's name, info and class name on one line.
        for (int a=0;a<myProvider.length;a++)
        {
          System.out.print(myProvider[a].getName()+" : ");
          System.out.print(myProvider[a].getInfo()+" : ");
          System.out.println(myProvider[a].getClass().getName());
        }
    }
}
