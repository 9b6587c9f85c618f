/*
 * Tree node for a menu. Each node owns children built from a list of ids and tracks which child is
 * selected. It also keeps a six-row scroll window, which moveNext and movePrevious slide so the
 * selection stays at least two rows from the window edges.
 */
package unnamed;

public final class MenuNode {
    public MenuNode parent;
    private MenuNode[] children;
    public int id;
    public byte selectedIndex;
    private int scrollOffset;
    private int visibleCount = 6;
    
    public MenuNode(MenuNode parent, int id) {
	this.parent = parent;
	this.id = id;
    }
    
    /**
     * Replaces any old children and resets the selection to 0; a null list leaves the node a leaf,
     * which hasChildren reports.
     */
    public final void setChildren(int[] childIds) {
	this.children = null;
	this.selectedIndex = 0;
	
	if (childIds != null) {
	    this.children = new MenuNode[childIds.length];
	    for (int i = 0; i < this.children.length; i++) {
		this.children[i] = new MenuNode(this, childIds[i]);
	    }
	}
    }
    
    /**
     * childCount, getChild, getSelected and findChild all need children to be set; callers can
     * check hasChildren first.
     */
    public final int childCount() {
	return this.children.length;
    }
    
    public final MenuNode findChild(int id) {
	for (int i = 0; i < this.children.length; i++) {
	    if (this.children[i].id == id) {
		return this.children[i];
	    }
	}
	return null;
    }
    
    public final void setIndex(int index) {
	// Stored as a byte, so indices must stay within 0 to 127.
	this.selectedIndex = (byte)index;
    }
    
    public final MenuNode getChild(int index) {
	return this.children[index];
    }
    
    public final MenuNode getSelected() {
	return this.children[this.selectedIndex];
    }
    
    public final boolean hasChildren() {
	if (this.children == null) {
	    return false;
	}
	return true;
    }
    
    public final boolean hasParent() {
	if (this.parent == null) {
	    return false;
	}
	return true;
    }
    
    public final void moveNext(boolean wrapAround) {
	this.selectedIndex = (byte)(this.selectedIndex + 1);
	
	// Scrolls down one row once the selection passes offset + 3 and rows remain below the window:
	// with offset 0 and 10 children, moving to index 4 makes the offset 1.
	if (this.selectedIndex < childCount() && this.scrollOffset + this.visibleCount < childCount() && 
		this.selectedIndex > this.scrollOffset + (this.visibleCount - 1) - 2) {
	    this.scrollOffset++;
	}
	
	// Past the last child, the selection wraps to the first child or stays on the last.
	if (this.selectedIndex >= childCount()) {
	    if (wrapAround) {
		this.selectedIndex = 0;
	    } else {
		this.selectedIndex = (byte)(childCount() - 1);
	    }
	}
    }
    
    public final void movePrevious(boolean wrapAround) {
	this.selectedIndex = (byte)(this.selectedIndex - 1);
	
	// Scrolls up one row when the selection falls below offset + 2 and the window is not already
	// at the top.
	if (this.selectedIndex >= 0 && this.scrollOffset > 0 && this.selectedIndex < this.scrollOffset + 2) {
	    this.scrollOffset--;
	}
	
	if (this.selectedIndex < 0) {
	    if (wrapAround) {
		this.selectedIndex = (byte)(childCount() - 1);
	    } else {
		this.selectedIndex = 0;
	    }
	}
    }
}
