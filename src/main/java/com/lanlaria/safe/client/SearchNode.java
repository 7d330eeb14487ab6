/*
 * Holds paging state for a search result and renders only the paging controls, built by
 * ResourceHTMLHelper.pageHtml from curPage, pageSize, dataSize and path. WriteNode ignores all
 * three of its flags. firstPage and lastPage are stored and returned but never passed to pageHtml.
 * The numbers default to 0 and path to "", so they are set through the setters before WriteNode is
 * called.
 */
package com.lanlaria.safe.client;

import com.lanlaria.safe.manager.resource.ResourceHTMLHelper;

public class SearchNode implements TreeNodeInterface {
	int curPage = 0;
	int lastPage = 0;
	int firstPage = 0;
	int dataSize = 0;
	int pageSize = 0;
	String path = "";

	public String WriteNode(boolean delayLoad, boolean dochildren,
			boolean ignoreParent) {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(ResourceHTMLHelper.pageHtml(curPage, pageSize, dataSize,
				path));
		// Prints a line to standard output on every call.
		System.out.println("Search Node write was called");
		return sbuf.toString();
	}

	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}

	public void setLastPage(int lastPage) {
		this.lastPage = lastPage;
	}

	public void setFirstPage(int fistPage) {
		this.firstPage = fistPage;
	}

	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getCurPage() {
		return curPage;
	}

	public int getLastPage() {
		return lastPage;
	}

	public int getFirstPage() {
		return firstPage;
	}

	public int getDataSize() {
		return dataSize;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
