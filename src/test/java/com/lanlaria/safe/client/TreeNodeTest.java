package com.lanlaria.safe.client;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A resource row of the tree: its pause and block boxes are well-formed attributes.
 */
public class TreeNodeTest
{
	@Test
	public void pauseAndBlockBoxesHaveNoStrayQuotes()
	{
		TreeNode tn = new TreeNode("grpA", "R1");
		tn.setPaused(true);
		tn.setPausable(true);
		String html = tn.WriteNode(true, false, false);
		assertTrue(html, html.contains("onclick='clickedPause(this)' checked='true' type=checkbox name=\"pause\" id='pausegrpA:R1' value='R1'>"));
		assertTrue(html, html.contains("onclick='clickedBlock(this)'  type=checkbox name=\"block\" id='blockgrpA:R1' value='R1'>"));
	}
}
