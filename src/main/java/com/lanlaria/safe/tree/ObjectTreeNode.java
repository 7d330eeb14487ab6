/*
 * Builds and queries a tree of data objects, where each node has a class name, an optional object
 * name, node metadata, plain attributes and search attributes, and writes the tree out as XML-like
 * text. Each node wraps a Swing DefaultMutableTreeNode whose user object is the node itself, so
 * parent and child links live in the Swing tree and are turned back into nodes through
 * getUserObject. Children come into being through addChild, which attaches them at once and gives
 * them the parent's indent plus one. The find methods walk children through NodeIterator and may
 * recurse depth-first, findParent climbs toward the root, and write recurses down the subtree.
 * Most accessors lock on the node, and the iterator's next takes that same monitor.
 */
package com.lanlaria.safe.tree;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**  A tree structure of one or more ObjectTreeNode instances represents a simple
 *  data object, consisting of attributes, metadata for attributes, named children
 *  of an arbitrary object class which themselves are complex simple data objects,
 *  and data for the object as a whole.   Object trees support searching by
 *  descendant attribute values, and easy conversion to XML.
 */
public class ObjectTreeNode
{
    /**
     * Markup pieces as char arrays, written straight to the Writer in write; CRLF ends each line
     * of output.
     */
    private static final char CRLF[]   = new char[]{'\r','\n'};
    private static final char LT[]     = new char[]{'<'};
    private static final char GT[]     = new char[]{'>'};
    private static final char LTSL[]   = new char[]{'<','/'};
    private static final char SLGT[]   = new char[]{'/','>'};
    /**
     * SCD and ECD wrap each attribute value and the object name as a CDATA section; escapeCData
     * keeps a "]]>" inside a value from closing the section early.
     */
    private static final char SCD[]    = "<![CDATA[".toCharArray();
    private static final char ECD[]    = new char[]{']',']','>'};

    /**
     * Swing node whose user object is this instance; it holds all parent and child links, and
     * getParent, getChildAt, NodeIterator and write map its DefaultMutableTreeNode children back
     * with getUserObject.
     */
    private DefaultMutableTreeNode m_tree = null;
    private String m_sObjectClass = null;
    private String m_sObjectName = null;
    /**
     * Node-level metadata, written as XML attributes on the opening tag; the constructor sets it
     * to a new Hashtable, a serialized copy of the caller's map, or a read-only view of it.
     */
    private Map m_mapMetaAttrs = null;
    /**
     * Maps attribute name to Attribute record; each key becomes an element name inside ATTRIBUTES
     * when written, and the find methods match against these.
     */
    private Map m_mapObjectAttrs = new HashMap();
    /**
     * Same shape as m_mapObjectAttrs but written inside SEARCH_ATTRIBUTES; the find methods never
     * read it.
     */
    private Map m_mapSearchObjectAttrs = new HashMap();
    /**
     * Count of leading spaces for this node's lines in write; public constructors take it as
     * given, addChild passes the parent's value plus one, so a root at 0 has grandchildren at 2.
     */
    private int m_iIndent = 0;

    /**  Iterator over the ObjectTreeNode children of this node
     */
    class NodeIterator
        implements Iterator
    {
        /**
         * Position of the next child to return; it is checked against the live child count, so the
         * iterator sees children added or removed while it runs.
         */
        private int index = 0;

        /**  Iterator interface method
         */
        @Override
        public boolean hasNext()
        {
            return index < m_tree.getChildCount();
        }

        /**  Iterator interface method
         *   Can throw java.util.NoSuchElementException.
         */
        @Override
        public Object next()
        {
            // Locks the enclosing node, the same monitor its synchronized methods use, so the
            // bounds check and the read cannot interleave with addChild or removeChild on this
            // node.
            synchronized (ObjectTreeNode.this) {
                
                if (hasNext()) {
                    // The index advances only when a child is returned, and the caller gets the
                    // ObjectTreeNode user object rather than the Swing node.
                    return ((DefaultMutableTreeNode)m_tree.getChildAt(index++)).getUserObject();
                }
                else {
                    // The message carries the index reached, so after three children it reads "3".
                    throw new NoSuchElementException(String.valueOf(index));
                }
            }
        }

        /**  Iterator interface method
         *   Always throws java.lang.UnsupportedOperationException.
         */
        @Override
        public void remove()
        {
            throw new UnsupportedOperationException("This iterator does not support remove()");
        }
    }

    /**  Single attribute container for value/metadata tracking.
     */
    class Attribute
    {
        /**
         * May stay null; write treats a null or empty value as a self-closing element.
         */
        String value = null;
        /**
         * Per-attribute metadata, written as XML attributes on the attribute's element; being a
         * Hashtable, it throws NullPointerException on a null item name or value.
         */
        Map metadata = new Hashtable();
    }

    /**  Creates a new node with the given object class, object name, metadata and indent level
     */
    public ObjectTreeNode(String className, String objectName, Map metaData, int indent)
    {
        // The Swing node holds this node as its user object and has no parent until the private
        // constructor adds it under one.
        m_tree = new DefaultMutableTreeNode(this);
        m_sObjectClass = className;
        m_sObjectName = objectName;
        m_iIndent = indent;

        // No metadata given yields an empty writable Hashtable.
        if (metaData == null) {
            m_mapMetaAttrs = new Hashtable();
        }
        else {
            // Deep-copy the metadata through serialization; fall back to a read-only view
            try {
                // The round trip needs the map and every key and value to be Serializable; any
                // failure along the way, including a class that cannot be read back, drops into
                // the catch.
                ByteArrayOutputStream byos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(byos);
                oos.writeObject(metaData);
                oos.flush();
                oos.close();
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(byos.toByteArray()));
            
                m_mapMetaAttrs = (Map)in.readObject();
            }
            catch (Exception e) {
                // The fallback is a read-only view over the caller's map, so the caller's later
                // changes show through, and setMetadata or removeMetadata on this node throws
                // UnsupportedOperationException.
                m_mapMetaAttrs = Collections.unmodifiableMap(metaData);
            }
        }
    }

    /**  Creates a new node with the given object class, object name and metadata
     */
    public ObjectTreeNode(String className, String objectName, Map metaData)
    {
        this(className, objectName, metaData, 0);
    }

    /**  Creates a new node with the given object class and object name
     */
    public ObjectTreeNode(String className, String objectName)
    {
        this(className, objectName, null, 0);
    }

    /**  Creates a new node with the given object class
     */
    public ObjectTreeNode(String className)
    {
        // With no object name, write emits no NAME element, and removeChild(className) can target
        // this node.
        this(className, null, null, 0);
    }

    /**  Locates a list of all the child nodes with the specified className. If the
     *   recursive boolean is true, children are searched recursively through all of
     *   the descendents of this node. Returns the array of ObjectTreeNode objects that
     *   were found.
     */
    public ObjectTreeNode[] findChildrenByClassName(String className, boolean recursive)
    {
        // Each child is tested, then, if recursive, its own results are appended straight after
        // it, giving pre-order: root children A and B with C under A, all class "x", yield [A, C,
        // B].
        ArrayList results = new ArrayList();
        Iterator children = getChildren();
        
        while(children.hasNext()) {
            ObjectTreeNode child = (ObjectTreeNode)children.next();
            
            // equals is called on the child's class, so a null className argument matches no
            // child.
            if(child.getObjectClass().equals(className)) {
                results.add(child);
            }
            
            if(recursive) {
                ObjectTreeNode[] recursiveChildren = child.findChildrenByClassName(className,recursive);
                for(int i = 0; i < recursiveChildren.length; i++) {
                    results.add(recursiveChildren[i]);
                }
            }
        }
        
        // Copies the list into a typed array; nothing found gives an empty array, never null.
        ObjectTreeNode[] childrenFound = new ObjectTreeNode[results.size()];
        for(int i = 0; i < results.size(); i++) {
            childrenFound[i] = (ObjectTreeNode)results.get(i);
        }
        
        return childrenFound;
    }
    
    /**  Locates a list of all the child nodes with the specified objectName. If the
     *   recursive boolean is true, children are searched recursively through all of
     *   the descendents of this node. Returns the array of ObjectTreeNode objects that
     *   were found.
     */
    public ObjectTreeNode[] findChildrenByObjectName(String objectName, boolean recursive)
    {
        ArrayList results = new ArrayList();
        Iterator children = getChildren();
        
        while(children.hasNext()) {
            ObjectTreeNode child = (ObjectTreeNode)children.next();
            
            // Unnamed children never match, and a null objectName argument matches nothing, since
            // equals(null) is false.
            if(child.getObjectName() != null && child.getObjectName().equals(objectName)) {
                results.add(child);
            }
            
            if(recursive) {
                ObjectTreeNode[] recursiveChildren = child.findChildrenByObjectName(objectName,recursive);
                for(int i = 0; i < recursiveChildren.length; i++) {
                    results.add(recursiveChildren[i]);
                }
            }
        }
        
        ObjectTreeNode[] childrenFound = new ObjectTreeNode[results.size()];
        for(int i = 0; i < results.size(); i++) {
            childrenFound[i] = (ObjectTreeNode)results.get(i);
        }
        
        return childrenFound;
    }
    
    /**  Locates a list of all the child nodes with the specified attribute name. If the
     *   recursive boolean is true, children are searched recursively through all of
     *   the descendents of this node. Returns the array of ObjectTreeNode objects that
     *   were found.
     */
    public ObjectTreeNode[] findChildrenByAttribute(String attributeName, boolean recursive)
    {
        // A null value turns the search into a presence test on the attribute name.
        return findChildrenByAttribute(attributeName, null, recursive);
    }
    
    /**  Locates a list of all the child nodes with the specified attribute name and attribute value. 
     *   If the recursive boolean is true, children are searched recursively through all of
     *   the descendants of this node. Returns the array of ObjectTreeNode objects that
     *   were found.
     */
    public ObjectTreeNode[] findChildrenByAttribute(String attributeName, String attributeValue, boolean recursive)
    {
        ArrayList results = new ArrayList();
        Iterator children = getChildren();
        
        while(children.hasNext()) {
            ObjectTreeNode child = (ObjectTreeNode)children.next();
            
            // With a value given, a child matches only when its stored value equals it; a missing
            // attribute or one set to null does not match.
            if(attributeValue != null) {
                if(child.getAttribute(attributeName) != null 
                    && child.getAttribute(attributeName).equals(attributeValue)) {
                    results.add(child);
                }
            }
            else {
                // getAttributes builds a fresh map per child; containsKey also matches attributes
                // whose value is null.
                Map attributes = child.getAttributes();
                if(attributes.containsKey(attributeName)) {
                    results.add(child);
                }
            }
            
            if(recursive) {
                // Recursion passes the same value, so presence-only and value searches stay the
                // same at every depth.
                ObjectTreeNode[] recursiveChildren = child.findChildrenByAttribute(attributeName,attributeValue,recursive);
                for(int i = 0; i < recursiveChildren.length; i++) {
                    results.add(recursiveChildren[i]);
                }
            }
        }
        
        ObjectTreeNode[] childrenFound = new ObjectTreeNode[results.size()];
        for(int i = 0; i < results.size(); i++) {
            childrenFound[i] = (ObjectTreeNode)results.get(i);
        }
        
        return childrenFound;
    }
    
    /**  Performs an advanced search on child nodes. Any combination of parameters can
     *   be passed in for each advanced search. All parameters can take in null values
     *   for anything that isn't necessary to the advanced search.
     */
    public ObjectTreeNode[] findChildren(String className, String objectName, String[] attributeNames, String[] attributeValues, 
        String[] metaData, String[] metaDataValues, boolean recursive) throws Exception
    {
        // Lengths are checked only when both arrays of a pair are given; the check runs before any
        // traversal and again at each level of recursion.
        if(attributeNames != null && attributeValues != null) {
            if(attributeNames.length != attributeValues.length) {
                throw new Exception("Number of attribute name elements must match the number of attribute value elements");
            }
        }
        if(metaData != null && metaDataValues != null) {
            if(metaData.length != metaDataValues.length) {
                throw new Exception("Number of metaData elements must match the number of metaData value elements");
            }
        }
        
        ArrayList results = new ArrayList();
        Iterator children = getChildren();
        
        while(children.hasNext()) {
            // Each found flag starts false and becomes true when its criterion is null or passes;
            // each foundAll flag starts true and drops on the first miss; all reset for every
            // child.
            boolean foundClass = false;
            boolean foundObject = false;
            boolean foundAttNames = false;
            boolean foundAllAttNames = true;
            boolean foundAttValues = false;
            boolean foundAllAttValues = true;
            boolean foundMetaData = false;
            boolean foundAllMetaData = true;
            boolean foundAllMetaDataValues = true;
            boolean foundMetaDataValues = false;
            ObjectTreeNode child = (ObjectTreeNode)children.next();
            
            if(className != null) {
                if(child.getObjectClass().equals(className)) {
                    foundClass = true;
                }
            }
            else {
                foundClass = true;
            }
            
            if(objectName != null) {
                if(child.getObjectName() != null && child.getObjectName().equals(objectName)) {
                    foundObject = true;
                }
            }
            else {
                foundObject = true;
            }
            
            // Every listed name must be a key of the child's attributes; getAttributes never
            // returns null, so the inner null check always passes.
            if(attributeNames != null) {
                Map attributes = child.getAttributes();
                if(attributes != null) {
                    for(int i = 0; i < attributeNames.length; i++) {
                        if(!attributes.containsKey(attributeNames[i])) {
                            foundAllAttNames = false;
                        }
                    }
                    
                    if(foundAllAttNames) {
                        foundAttNames = true;
                    }
                }
            }
            else {
                foundAttNames = true;
            }
            
            if(attributeValues != null) {
                // Values without names: each value must appear under any key of the child, so
                // values ["1"] match a child holding {a="1"}.
                if(attributeNames == null) {
                    Map attributes = child.getAttributes();
                    if(attributes != null) {
                        for(int i = 0; i < attributeValues.length; i++) {
                            if(!attributes.containsValue(attributeValues[i])) {
                                foundAllAttValues = false;
                            }
                        }
                        
                        if(foundAllAttValues) {
                            foundAttValues = true;
                        }
                    }
                }
                else {
                    // Paired check: value i is compared with the child's attribute named names[i],
                    // and an absent attribute does not fail it; with names [a,b], values [1,2] and
                    // a child {a=1}, this passes and the names check above rejects the child.
                    for(int i = 0; i < attributeValues.length; i++) {
                        if(child.getAttribute(attributeNames[i]) != null
                            && !child.getAttribute(attributeNames[i]).equals(attributeValues[i])) {
                            foundAllAttValues = false;
                        }
                    }
                
                    if(foundAllAttValues) {
                        foundAttValues = true;
                    }
                }
            }
            else {
                foundAttValues = true;
            }
            
            // Metadata keys are checked against the node-level metadata, not per-attribute
            // metadata.
            if(metaData != null) {
                Map childMetaData = child.getMetadata();
                if(childMetaData != null) {
                    for(int i = 0; i < metaData.length; i++) {
                        if(!childMetaData.containsKey(metaData[i])) {
                            foundAllMetaData = false;
                        }
                    }
                    
                    if(foundAllMetaData) {
                        foundMetaData = true;
                    }
                }
            }
            else {
                foundMetaData = true;
            }
            
            if(metaDataValues != null) {
                // Metadata values without keys: each value must appear under any key of the
                // child's metadata.
                if(metaData == null) {
                    Map childMetaData = child.getMetadata();
                    if(childMetaData != null) {
                        for(int i = 0; i < metaDataValues.length; i++) {
                            if(!childMetaData.containsValue(metaDataValues[i])) {
                                foundAllMetaDataValues = false;
                            }
                        }
                        
                        if(foundAllMetaDataValues) {
                            foundMetaDataValues = true;
                        }
                    }
                }
                else {
                    // Paired metadata check follows the attribute rule: value i is compared under
                    // key metaData[i], and a missing key does not fail it.
                    for(int i = 0; i < metaDataValues.length; i++) {
                        if(child.getMetadata().get(metaData[i]) != null
                            && !child.getMetadata().get(metaData[i]).equals(metaDataValues[i])) {
                            foundAllMetaDataValues = false;
                        }
                    }
            
                    if(foundAllMetaDataValues) {
                        foundMetaDataValues = true;
                    }
                }
            }
            else {
                foundMetaDataValues = true;
            }
            
            // A child is added only when all six criteria hold; null criteria always pass, so
            // all-null arguments match every child.
            if(foundClass && foundObject && foundAttNames && foundAttValues && foundMetaData && foundMetaDataValues) {
                results.add(child);
            }
            
            // Recursion runs whether or not this child matched, so matching descendants of
            // non-matching children are still found, in pre-order.
            if(recursive) {
                ObjectTreeNode[] recursiveChildren = child.findChildren(className, objectName, attributeNames, 
                    attributeValues, metaData, metaDataValues, recursive);
                    
                for(int i = 0; i < recursiveChildren.length; i++) {
                    results.add(recursiveChildren[i]);
                }
            }
        }
        
        ObjectTreeNode[] childrenFound = new ObjectTreeNode[results.size()];
        for(int i = 0; i < results.size(); i++) {
            childrenFound[i] = (ObjectTreeNode)results.get(i);
        }
        
        return childrenFound;
    }
    
    /**  Performs an advanced search on parent nodes
     */
    public ObjectTreeNode findParent(String className, String objectName, String[] attributeNames, String[] attributeValues, 
        String[] metaData, String[] metaDataValues, boolean recursive) throws Exception
    {
        if(attributeNames != null && attributeValues != null) {
            if(attributeNames.length != attributeValues.length) {
                throw new Exception("Number of attribute name elements must match the number of attribute value elements");
            }
        }
        if(metaData != null && metaDataValues != null) {
            if(metaData.length != metaDataValues.length) {
                throw new Exception("Number of metaData elements must match the number of metaData value elements");
            }
        }
        
        // The search starts at the immediate parent; this node itself is never tested.
        ObjectTreeNode parent = getParent();
        
        if(parent != null) {
            boolean foundClass = false;
            boolean foundObject = false;
            boolean foundAttNames = false;
            boolean foundAllAttNames = true;
            boolean foundAttValues = false;
            boolean foundAllAttValues = true;
            boolean foundMetaData = false;
            boolean foundAllMetaData = true;
            boolean foundAllMetaDataValues = true;
            boolean foundMetaDataValues = false;
            
            if(className != null) {
                if(parent.getObjectClass().equals(className)) {
                    foundClass = true;
                }
            }
            else {
                foundClass = true;
            }
            
            if(objectName != null) {
                if(parent.getObjectName() != null && parent.getObjectName().equals(objectName)) {
                    foundObject = true;
                }
            }
            else {
                foundObject = true;
            }
            
            if(attributeNames != null) {
                Map attributes = parent.getAttributes();
                if(attributes != null) {
                    for(int i = 0; i < attributeNames.length; i++) {
                        if(!attributes.containsKey(attributeNames[i])) {
                            foundAllAttNames = false;
                        }
                    }
                    
                    if(foundAllAttNames) {
                        foundAttNames = true;
                    }
                }
            }
            else {
                foundAttNames = true;
            }
            
            if(attributeValues != null) {
                if(attributeNames == null) {
                    Map attributes = parent.getAttributes();
                    if(attributes != null) {
                        for(int i = 0; i < attributeValues.length; i++) {
                            if(!attributes.containsValue(attributeValues[i])) {
                                foundAllAttValues = false;
                            }
                        }
                        
                        if(foundAllAttValues) {
                            foundAttValues = true;
                        }
                    }
                }
                else {
                    for(int i = 0; i < attributeValues.length; i++) {
                        if(parent.getAttribute(attributeNames[i]) != null
                            && !parent.getAttribute(attributeNames[i]).equals(attributeValues[i])) {
                            foundAllAttValues = false;
                        }
                    }
                
                    if(foundAllAttValues) {
                        foundAttValues = true;
                    }
                }
            }
            else {
                foundAttValues = true;
            }
            
            if(metaData != null) {
                Map childMetaData = parent.getMetadata();
                if(childMetaData != null) {
                    for(int i = 0; i < metaData.length; i++) {
                        if(!childMetaData.containsKey(metaData[i])) {
                            foundAllMetaData = false;
                        }
                    }
                    
                    if(foundAllMetaData) {
                        foundMetaData = true;
                    }
                }
            }
            else {
                foundMetaData = true;
            }
            
            if(metaDataValues != null) {
                if(metaData == null) {
                    Map childMetaData = parent.getMetadata();
                    if(childMetaData != null) {
                        for(int i = 0; i < metaDataValues.length; i++) {
                            if(!childMetaData.containsValue(metaDataValues[i])) {
                                foundAllMetaDataValues = false;
                            }
                        }
                        
                        if(foundAllMetaDataValues) {
                            foundMetaDataValues = true;
                        }
                    }
                }
                else {
                    for(int i = 0; i < metaDataValues.length; i++) {
                        if(parent.getMetadata().get(metaData[i]) != null
                            && !parent.getMetadata().get(metaData[i]).equals(metaDataValues[i])) {
                            foundAllMetaDataValues = false;
                        }
                    }
            
                    if(foundAllMetaDataValues) {
                        foundMetaDataValues = true;
                    }
                }
            }
            else {
                foundMetaDataValues = true;
            }
            
            // The nearest matching ancestor is returned, and no higher ones are looked at.
            if(foundClass && foundObject && foundAttNames && foundAttValues && foundMetaData && foundMetaDataValues) {
                return parent;
            }
            
            // Without recursive only the direct parent is tested and null follows a miss; with it
            // the climb continues until a match or the root, whose getParent gives null.
            if(recursive) {
                ObjectTreeNode recursiveParent = parent.findParent(className, objectName, attributeNames, 
                    attributeValues, metaData, metaDataValues, recursive);
                    
                return recursiveParent;
            }
        }
        
        return null;
    }
    
    /**
     * Used by each addChild overload: builds the node through the public constructor, then appends
     * its Swing node as the last child of the parent's.
     */
    private ObjectTreeNode(DefaultMutableTreeNode parent, String className, String objectName, Map metaData, int indent)
    {
        this(className, objectName, metaData, indent);
        parent.add(m_tree);
    }

    public String getObjectClass()
    {
        return m_sObjectClass;
    }

    public String getObjectName()
    {
        return m_sObjectName;
    }

    /**
     * A new name changes the NAME element written and the outcome of name searches and
     * removeChild.
     */
    public void setObjectName(String name)
    {
        m_sObjectName = name;
    }

    /**
     * Exposes the Swing node, whose user objects are ObjectTreeNode instances, for code that works
     * with Swing tree types.
     */
    public TreeNode getTreeNode()
    {
        return m_tree;
    }

    /**
     * Returns null both for an absent attribute and for one set to null;
     * getAttributes().containsKey tells them apart.
     */
    public synchronized String getAttribute(String attrName)
    {
        Attribute att = (Attribute)m_mapObjectAttrs.get(attrName);
        if (att == null) {
            return null;
        }
        else {
            return att.value;
        }
    }

    /**
     * Builds a name-to-value snapshot; later changes to this node do not show in it, and the
     * result is read-only.
     */
    public synchronized Map getAttributes()
    {
        Map m = new HashMap();
        Iterator it = m_mapObjectAttrs.keySet().iterator();
        String name = null;
        String value = null;
        while (it.hasNext()) {
            name = (String)it.next();
            value = ((Attribute)m_mapObjectAttrs.get(name)).value;
            m.put(name, value);
        }
        return Collections.unmodifiableMap(m);
    }

    /**
     * An existing record is reused, so its metadata survives a new value; a new name starts with
     * empty metadata.
     */
    public synchronized void setAttribute(String attrName, String attrValue)
    {
        Attribute att = (Attribute)m_mapObjectAttrs.get(attrName);
        if (att == null) {
            att = new Attribute();
            m_mapObjectAttrs.put(attrName, att);
        }
        att.value = attrValue;
    }

    /**
     * Removing the attribute also discards its metadata.
     */
    public synchronized void removeAttribute(String attrName)
    {
        m_mapObjectAttrs.remove(attrName);
    }

    /**
     * Search attributes are a separate namespace; the same name can exist here and among the plain
     * attributes with different values.
     */
    public synchronized String getSearchAttribute(String attrName)
    {
        Attribute att = (Attribute)m_mapSearchObjectAttrs.get(attrName);
        if (att == null) {
            return null;
        }
        else {
            return att.value;
        }
    }

    public synchronized Map getSearchAttributes()
    {
        Map m = new HashMap();
        Iterator it = m_mapSearchObjectAttrs.keySet().iterator();
        String name = null;
        String value = null;
        while (it.hasNext()) {
            name = (String)it.next();
            value = ((Attribute)m_mapSearchObjectAttrs.get(name)).value;
            m.put(name, value);
        }
        return Collections.unmodifiableMap(m);
    }

    /**
     * These records carry a metadata map, but no method here adds to it, so search attributes are
     * written without XML attributes.
     */
    public synchronized void setSearchAttribute(String attrName, String attrValue)
    {
        Attribute att = (Attribute)m_mapSearchObjectAttrs.get(attrName);
        if (att == null) {
            att = new Attribute();
            m_mapSearchObjectAttrs.put(attrName, att);
        }
        att.value = attrValue;
    }

    public synchronized void removeSearchAttribute(String attrName)
    {
        m_mapSearchObjectAttrs.remove(attrName);
    }

    /**
     * The result is a read-only view over the live metadata, so later setAttributeMetadata calls
     * show through it.
     */
    public synchronized Map getAttributeMetadata(String attrName)
    {
        Attribute att = (Attribute)m_mapObjectAttrs.get(attrName);
        if (att == null) {
            return null;
        }
        else {
            return Collections.unmodifiableMap(att.metadata);
        }
    }

    public synchronized String getAttributeMetadata(String attrName, String itemName)
    {
        Attribute att = (Attribute)m_mapObjectAttrs.get(attrName);
        if (att == null) {
            return null;
        }
        else {
            return (String)att.metadata.get(itemName);
        }
    }

    /**
     * The attribute must already exist, through setAttribute, or this throws
     * IllegalArgumentException naming it.
     */
    public synchronized void setAttributeMetadata(String attrName, String itemName, String value)
    {
        Attribute att = (Attribute)m_mapObjectAttrs.get(attrName);
        if (att == null) {
            throw new IllegalArgumentException("No such attribute: \"" + attrName + "\"");
        }
        att.metadata.put(itemName, value);
    }

    /**
     * Silently does nothing for an unknown attribute, unlike setAttributeMetadata.
     */
    public synchronized void removeAttributeMetadata(String attrName, String itemName)
    {
        Attribute att = (Attribute)m_mapObjectAttrs.get(attrName);
        if (att == null) {
            return;
        }
        att.metadata.remove(itemName);
    }

    public synchronized String getMetadata(String name)
    {
        return (String)m_mapMetaAttrs.get(name);
    }

    /**
     * Read-only view over the live node metadata, not a copy.
     */
    public Map getMetadata()
    {
        return Collections.unmodifiableMap(m_mapMetaAttrs);
    }

    /**
     * writeMetadata skips entries whose key or value is null, so such entries never reach the XML.
     */
    public synchronized void setMetadata(String name, String value)
    {
        m_mapMetaAttrs.put(name, value);
    }

    public synchronized void removeMetadata(String name)
    {
        m_mapMetaAttrs.remove(name);
    }

    /**
     * The root gives null, which is what stops findParent's upward climb.
     */
    public ObjectTreeNode getParent()
    {
        DefaultMutableTreeNode m = (DefaultMutableTreeNode)m_tree.getParent();
        if (m == null) {
            return null;
        }
        else {
            return (ObjectTreeNode)m.getUserObject();
        }
    }

    public synchronized int getChildCount()
    {
        return m_tree.getChildCount();
    }

    /**
     * Out-of-range indexes give IllegalArgumentException with the index in the message, so Swing's
     * own exception is never reached.
     */
    public synchronized ObjectTreeNode getChildAt(int index)
    {
        if (index < 0 || index >= m_tree.getChildCount()) {
            throw new IllegalArgumentException("Illegal child index value: " + String.valueOf(index));
        }
        else {
            return (ObjectTreeNode)((DefaultMutableTreeNode)m_tree.getChildAt(index)).getUserObject();
        }
    }

    /**
     * Each next locks this node, but nothing holds the lock between hasNext and next.
     */
    public synchronized Iterator getChildren()
    {
        return new NodeIterator();
    }

    /**
     * Every addChild overload returns the new child already attached as the last child, with
     * indent one more than this node's.
     */
    public synchronized ObjectTreeNode addChild(String className)
    {
        return new ObjectTreeNode(m_tree, className, null, null, m_iIndent + 1);
    }

    public synchronized ObjectTreeNode addChild(String className, Map metaData)
    {
        return new ObjectTreeNode(m_tree, className, null, metaData, m_iIndent + 1);
    }

    public synchronized ObjectTreeNode addChild(String className, String objectName)
    {
        return new ObjectTreeNode(m_tree, className, objectName, null, m_iIndent + 1);
    }

    public synchronized ObjectTreeNode addChild(String className, String objectName, Map metaData)
    {
        return new ObjectTreeNode(m_tree, className, objectName, metaData, m_iIndent + 1);
    }

    /**
     * Removes only the first child whose class and name both match; when none does, the loop
     * leaves i equal to the child count and nothing is removed.
     */
    public synchronized void removeChild(String className, String objectName)
    {
        int i = 0;
        DefaultMutableTreeNode node = null;
        ObjectTreeNode child = null;
        for (i = 0; i < getChildCount(); i++) {
            child = getChildAt(i);
            if ((child.getObjectClass()).equals(className)) {
                if (objectName.equals(child.getObjectName())) {
                    break;
                }
            }
        }
        if (i < getChildCount()) {
            m_tree.remove(i);
        }
    }

    /**
     * Targets only unnamed children of the class; named children of the same class stay, and only
     * the first match is removed.
     */
    public synchronized void removeChild(String className)
    {
        int i = 0;
        DefaultMutableTreeNode node = null;
        ObjectTreeNode child = null;
        for (i = 0; i < getChildCount(); i++) {
            child = getChildAt(i);
            if ((child.getObjectClass()).equals(className)) {
                if (child.getObjectName() == null) {
                    break;
                }
            }
        }
        if (i < getChildCount()) {
            m_tree.remove(i);
        }
    }

    /**
     * Renders this node and its whole subtree to one String through write.
     */
    String toXML()
    {
        StringWriter out = new StringWriter();
        try {
            write(out);
        }
        catch (IOException e) {
            // Not possible with a StringWriter;
        }
        return out.toString();
    }

    /**  Converts this ObjectTreeNode element to its corresponding XML representation
     */
    synchronized void write(Writer out)
      throws IOException
    {
        // This node's indent is reused on every line it writes, and nested lines add spaces: at
        // indent 2 the opening tag has 2 spaces, "<ATTRIBUTES>" 3, each attribute 4.
        char[] indent = new char[m_iIndent];
        Arrays.fill(indent, ' ');
        out.write(indent);
        out.write(LT);
        out.write(m_sObjectClass);
        // Node metadata goes inside the opening tag as name="value" pairs.
        writeMetadata(out, m_mapMetaAttrs);
        out.write(GT);
        out.write(CRLF);

        // The search section is written only when search attributes exist, and it comes before
        // NAME and ATTRIBUTES.
        if (m_mapSearchObjectAttrs.size() > 0) {
            out.write(indent);
            out.write(' ');
            out.write("<SEARCH_ATTRIBUTES>");
            Iterator names = m_mapSearchObjectAttrs.keySet().iterator();
            String attrName = null;
            Attribute attrValue = null;

            while (names.hasNext()) {
                attrName = (String)names.next();
                attrValue = (Attribute)m_mapSearchObjectAttrs.get(attrName);

                out.write(CRLF);
                out.write(indent);
                out.write(' ');
                out.write(' ');
                out.write(LT);
                out.write(attrName);
                writeMetadata(out, attrValue.metadata);

                // A null or empty value gives a self-closing element such as <code/>; otherwise
                // the output is <code><![CDATA[x]]></code>.
                if (attrValue.value == null || attrValue.value.length() == 0) {
                    out.write(SLGT);
                }
                else {
                    out.write(GT);
                    out.write(SCD);
                    out.write(escapeCData(attrValue.value));
                    out.write(ECD);
                    out.write(LTSL);
                    out.write(attrName);
                    out.write(GT);
                }
            }
            out.write(CRLF);
            out.write(indent);
            out.write(' ');
            out.write("</SEARCH_ATTRIBUTES>");
            out.write(CRLF);
        }
        // NAME appears only for named nodes, with the name in CDATA.
        if (m_sObjectName != null) {
            out.write(indent);
            out.write(' ');
            out.write("<NAME");
            out.write(GT);
            out.write(SCD);
            out.write(escapeCData(m_sObjectName));
            out.write(ECD);
            out.write("</NAME>");
            out.write(CRLF);
        }

        if (m_mapObjectAttrs.size() > 0) {
            out.write(indent);
            out.write(' ');
            out.write("<ATTRIBUTES>");
            Iterator names = m_mapObjectAttrs.keySet().iterator();
            String attrName = null;
            Attribute attrValue = null;

            while (names.hasNext()) {
                attrName = (String)names.next();
                attrValue = (Attribute)m_mapObjectAttrs.get(attrName);

                out.write(CRLF);
                out.write(indent);
                out.write(' ');
                out.write(' ');
                out.write(LT);
                out.write(attrName);
                writeMetadata(out, attrValue.metadata);
                if (attrValue.value == null || attrValue.value.length() == 0) {
                    out.write(SLGT);
                }
                else {
                    out.write(GT);
                    out.write(SCD);
                    out.write(escapeCData(attrValue.value));
                    out.write(ECD);
                    out.write(LTSL);
                    out.write(attrName);
                    out.write(GT);
                }
            }
            out.write(CRLF);
            out.write(indent);
            out.write(' ');
            out.write("</ATTRIBUTES>");
            out.write(CRLF);
        }

        // Each child writes itself using its own m_iIndent and is followed by CRLF; the child's
        // write locks the child while this node's lock is still held.
        Enumeration enumeration = m_tree.children();
        if (enumeration.hasMoreElements()) {
            ObjectTreeNode child = null;
            while (enumeration.hasMoreElements()) {
                child = (ObjectTreeNode)((DefaultMutableTreeNode)enumeration.nextElement()).getUserObject();
                child.write(out);
                out.write(CRLF);
            }
        }

        // The closing tag shares the opening tag's indent and has no line break after it; the
        // parent adds one after each child.
        out.write(indent);
        out.write(LTSL);
        out.write(m_sObjectClass);
        out.write(GT);
    }
  
    /**
     * Writes " name=\"value\"" for each entry in the map's own iteration order; names go out
     * unescaped, values pass through escapeAttr, and entries with a null key or value are skipped.
     */
    private void writeMetadata(Writer out, Map map) 
      throws IOException
    {
        Iterator it = map.keySet().iterator();
        Object name = null;
        Object value = null;
        while (it.hasNext()) {
            name = it.next();
            value = map.get(name);
            if (name != null && value != null) {
                out.write(' ');
                out.write(name.toString());
                out.write("=\"");
                out.write(escapeAttr(value.toString()));
                out.write('"'); 
            }
        }
    }
    
    /**
     * Splits the terminator across two sections: "a]]>b" becomes "a]]]]><![CDATA[>b", which reads
     * back as "a]]>b".
     */
    private static String escapeCData(String s)
    {
        return s.replace("]]>", "]]]]><![CDATA[>");
    }

    private static String escapeAttr(String s)
    {
        // "&" goes first so the entities added by later replacements are not escaped again: a"<&b
        // becomes a&quot;&lt;&amp;b.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /**
     * Shows the name, class and plain attributes only, without taking the node's lock; an unset
     * name prints as "null", and {id=7} on "order" of class Item gives "order (Item)    id=7".
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append(m_sObjectName);
        sb.append(" (");
        sb.append(m_sObjectClass);
        sb.append(") ");
        
        Iterator names = m_mapObjectAttrs.keySet().iterator();
        String attrName = null;
        String attrValue = null;
        
        while (names.hasNext()) {
            attrName = (String)names.next();
            attrValue = ((Attribute)m_mapObjectAttrs.get(attrName)).value;
            
            sb.append("   ");
            sb.append(attrName);
            sb.append("=");
            sb.append(attrValue);
        }
        
        return sb.toString();
    }
}
