// Resource tree: serverPath is set by the Tree page before this file is loaded.
function show(id, on)
{
	var e = document.getElementById(id);
	if (e) e.style.display = on ? "block" : "none";
}

// Opens or closes the children of the node with this guid.
function Toggle(id)
{
	var open = document.getElementById("D" + id).style.display != "block";
	show("D" + id, open);
	show("PO" + id, !open);
	show("PC" + id, open);
	show("O" + id, open);
	show("C" + id, !open);
}

// Opens or closes a node whose children are on the page already; otherwise, or with reload
// set, fetches its children (one page of them, or all for page -1) and opens it.
function DelayLoadNode(id, page, reload)
{
	var d = document.getElementById("D" + id);
	if (!reload && /\S/.test(d.innerHTML))
	{
		Toggle(id);
		return;
	}
	var r = new XMLHttpRequest();
	r.open("GET", serverPath + "?PAGE=TreeNodeData&id=" + encodeURIComponent(id) + "&pg=" + page, true);
	r.onload = function()
	{
		d.innerHTML = r.responseText;
		if (d.style.display != "block") Toggle(id);
	};
	r.send();
}

// Pause and block boxes carry the URL-encoded resource name; the answer goes to the call data frame.
function go(query)
{
	var f = parent.frames["rcalldata"];
	(f ? f : window).location.href = serverPath + "?PAGE=" + query;
}

function clickedPause(box)
{
	go((box.checked ? "pauseResource" : "unPauseResource") + "&DATA=" + box.value);
}

function clickedBlock(box)
{
	go((box.checked ? "blockResource" : "unBlockResource") + "&DATA=" + box.value);
}
