/*
 * A Resource that also carries worker identifiers and a weight budget: a current load against a
 * maximum, from which the remaining capacity is derived. All fields are plain ints, set and read
 * through accessors with no checks.
 */
package com.lanlaria.safe.objects;

public class WorkerResource extends Resource {

	private int m_cluster_id;
	private int m_original_id;
	private int m_pseudo_id;
	
	private int m_current_weight;
	private int m_weight_modifier;
	private int m_max_weight;
	
	public WorkerResource() {
		super();
	}
	
	public void setCurrentWeight(int currentWeight) {
		m_current_weight = currentWeight;
	}

	public int getCurrentWeight() {
		return m_current_weight;
	}

	/**
	 * @return remaining capacity: max weight minus current weight
	 */
	public int getCurrentCapacity() {
		// This goes negative when the current weight exceeds the maximum, e.g. max 10 and current
		// 12 give -2. The weight modifier plays no part.
		return m_max_weight - m_current_weight;
	}

	public void setMaxWeight(int maxWeight) {
		m_max_weight = maxWeight;
	}

	public int getMaxWeight() {
		return m_max_weight;
	}

	public void setWeightModifier(int weightModifier) {
		m_weight_modifier = weightModifier;
	}

	public int getWeightModifier() {
		return m_weight_modifier;
	}
	
	public void setOriginalID(int originalID) {
		m_original_id = originalID;
	}

	public int getOriginalID() {
		return m_original_id;
	}
	
	public void setPseudoID(int pseudoID) {
		m_pseudo_id = pseudoID;
	}

	public int getPseudoID() {
		return m_pseudo_id;
	}

	public void setClusterID(int clusterID) {
		m_cluster_id = clusterID;
	}

	public int getClusterID() {
		return m_cluster_id;
	}	
}
