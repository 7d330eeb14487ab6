package com.lanlaria.safe.manager.node;

import com.lanlaria.safe.objects.NodeObject;

import java.util.Comparator;

/**
 * this class implements comparator and is used to sort nodes
 * on their pinged value, lowest first
 * 
 */
public class NodeSorter implements Comparator {
	@Override
	public int compare(Object obj1, Object obj2) {
		try {
			NodeObject n1 = (NodeObject) obj2;
			NodeObject n2 = (NodeObject) obj1;

			if (n1.getPinged() > n2.getPinged()) {
				return -1;
			} else if (n1.getPinged() >= n2.getPinged()) {
				return 0;
			} else {
				return 1;
			}
		} catch (Exception ex) {
			return 0;
		}
	}
}
