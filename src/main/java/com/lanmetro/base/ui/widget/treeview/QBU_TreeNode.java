/*
 * Models one node of an expandable, checkable tree whose value is a root, branch or leaf item.
 * Children are kept in a list alongside a set of their path hash codes, and addChild uses that set
 * to drop a node whose path is already present. Adding or setting children links each child to
 * this node as its parent and recomputes levels down the whole subtree. Paths are built from the
 * names of the node's ancestors. A per-node count of checked children drives the all, none and
 * partial checked queries, which give count-based answers only while the node is expanded.
 */
package com.lanmetro.base.ui.widget.treeview;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QBU_TreeNode<T extends QBU_LayoutItem> implements Cloneable {

    //子节点
    private List<QBU_TreeNode> childNodes = new ArrayList<>();
    /**
     * Holds getPath().hashCode() for each child. Two different paths with equal hash codes are
     * also treated as duplicates.
     */
    private HashSet<Integer> childNodesHashSet = new HashSet<>();

    /**
     * Number of checked children, clamped by the add and set methods to at most the child count.
     */
    private int childCheckedCount = 0;
    private boolean childPartialChecked = false;

    //父节点
    private QBU_TreeNode parentNode;
    //实体类数据
    private T value;

    //默认不展开
    private boolean expanded;
    //是否选中
    private boolean checked;

    private int level = 0;
    /**
     * Assigned by addChild and normalized in place each time getPath is called.
     */
    private String path = "";

    public QBU_TreeNode(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public QBU_TreeNode getParentNode() {
        return parentNode;
    }

    public void setParentNode(QBU_TreeNode parentNode) {
        this.parentNode = parentNode;
    }

    public List<QBU_TreeNode> getChildNodes() {
        return childNodes;
    }

    public void setChildNodes(List<QBU_TreeNode> childNodes) {
        // A null list is replaced by an empty one, which clears all children.
        if (childNodes == null) {
            childNodes = new ArrayList<>();
        }
        childNodesHashSet.clear();
        for (int i = 0; i < childNodes.size(); i++) {
            childNodes.get(i).setParentNode(this);
            // Uses each child's stored path as it is. Unlike addChild, this does not rebuild the
            // path from this node's name.
            childNodesHashSet.add(childNodes.get(i).getPath().hashCode());
        }
        // Levels are pushed down before the list is stored. This needs each child's parent to be
        // set first, which the loop above does.
        initLevel(childNodes);
        this.childNodes = childNodes;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChildAllChecked(){
        // A collapsed node reports all checked, not all unchecked and not partial, whatever its
        // count.
        if ( !isExpanded()) return true;

        return childCheckedCount == childNodes.size();
    }

    public boolean isChildAllUnChecked(){
        if ( !isExpanded()) return false;

        return childCheckedCount == 0;
    }

    public boolean isChildPartialChecked(){
        if ( !isExpanded()) return false;

        return childPartialChecked;
    }

    //获取节点级别
    public int getLevel() {
        return level;
    }

    //设置节点级别
    public void setLevel(int level) {
        this.level = level;
    }

    //切换节点展开、关闭的状态  取反
    public boolean toggle() {
        this.expanded = !expanded;
        return expanded;
    }

    //展开节点
    public boolean open() {
        this.expanded = true;
        return expanded;
    }

    //关闭节点
    public boolean close() {
        this.expanded = false;
        return expanded;
    }

    //该节点是否是根节点
    public boolean isRoot() {
        return parentNode == null;
    }

    //该节点是否是叶子节点
    public boolean isLeaf() {
        return childNodes == null || childNodes.isEmpty();
    }

    //添加子节点
    public void addChild(QBU_TreeNode node) {
        if ( childNodes == null) {
            childNodes = new ArrayList<>();
            childNodesHashSet = new HashSet<>();
        }
        node.setParentNode(this);
        // On this node, getParentDir returns this node's own name chain. Under a root A, a branch
        // B therefore gets A/B/, which getPath later turns into /A/B/. The parent and path are
        // assigned before the duplicate check, so a rejected node still carries them.
        node.path = getParentDir()+"/"+node.getNodeName();
        if (! (node.getValue() instanceof QBU_LeafNode)){
            node.path += "/";
        }

        // A duplicate path ends the call here, before the node is listed, counted or given a
        // level.
        if ( childNodesHashSet.contains(node.getPath().hashCode())) return;

        childNodes.add(node);
        // The parent was just set to this node, so a checked child raises this node's count.
        if (node.isChecked() && node.getParentNode() != null)
            node.getParentNode().addChildCheckCount(1);

        childNodesHashSet.add(node.getPath().hashCode());
        // Relevels the whole child list, including the subtrees of earlier children.
        initLevel(childNodes);
    }

    //增加选中的子节点数
    public void addChildCheckCount(int value) {
        this.childCheckedCount += value;
        // For example, with 3 children a count of 2 plus 1 reaches 3, so the partial flag is
        // cleared. A result of 0 or less is not clamped and leaves the flag unchanged.
        if ( this.childCheckedCount >= childNodes.size()) {
            this.childCheckedCount = childNodes.size();
            childPartialChecked = false;
        }else if ( this.childCheckedCount > 0){
            childPartialChecked = true;
        }
    }

    public void minusChildCheckCount(int value){
        this.childCheckedCount -= value;
        if ( this.childCheckedCount <= 0) {
            this.childCheckedCount = 0;
            childPartialChecked = false;
        }else{
            // Any positive remainder is marked partial.
            childPartialChecked = true;
        }
    }

    public void setChildCheckCount(int childCheckedCount){
        this.childCheckedCount = childCheckedCount;
        // Clamps the count to the range 0 to the child count but leaves the partial flag
        // unchanged.
        if (this.childCheckedCount <= 0) this.childCheckedCount = 0;
        else if ( this.childCheckedCount>= childNodes.size()) this.childCheckedCount = childNodes.size();
    }

    public void setPartialCheck(){
        this.childPartialChecked = true;
    }

    //移除子节点
    public void removeChild(QBU_TreeNode node) {
        if ( childNodes != null) {
            // Removal matches through equals. The removed node keeps its parent reference, which
            // is then used to lower the checked count.
            childNodes.remove(node);
            childNodesHashSet.remove(node.getPath().hashCode());
            if ( node.isChecked() && node.getParentNode() != null) node.getParentNode().minusChildCheckCount(1);
        }
    }

    public void removeAllChild(){
        if ( childNodes != null) {
            childNodes.clear();
            childNodesHashSet.clear();
        }
        // The count and flag are reset even when the list is null.
        childCheckedCount = 0;
        childPartialChecked = false;
    }

    //初始化节点的级别  根节点默认为0
    private void initLevel(List<QBU_TreeNode> list) {
        for (QBU_TreeNode node : list) {
            // Every listed node must already have a parent. setChildNodes and addChild set it
            // before calling this.
            node.setLevel(node.getParentNode().getLevel() + 1);
            if (!node.getChildNodes().isEmpty()) {
                initLevel(node.childNodes);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        // The argument is cast without a type check. Two nodes are equal when their values, their
        // parents (compared with equals), their child lists and their expanded and checked states
        // all match.
        QBU_TreeNode node = (QBU_TreeNode) obj;
        return value.equals(node.getValue()) && ((parentNode == null && node.getParentNode() == null)
                || (parentNode != null && parentNode.equals(node.getParentNode()))) &&
                childNodes.equals(node.getChildNodes()) && expanded == node.isExpanded() && checked == node.isChecked();
    }

    @Override
    public QBU_TreeNode<T> clone() throws CloneNotSupportedException {
        // The copy shares the same value object and starts with no parent or children, a zero
        // count, level 0 and an empty path.
        QBU_TreeNode<T> node = new QBU_TreeNode<>(value);
        node.expanded = this.expanded;
        node.checked = this.checked;
        return node;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        // root node 直接取其名稱當做 path
        if ( value instanceof QBU_RootNode) path = ((QBU_RootNode)getValue()).getName();

        // 防呆
        // 如果未以 qtf:// 或是 / 做開頭，則強制加上 / 做開頭
        if (!isMatch("^(qtf:\\/\\/|\\/)", path)) {
            path = "/" + path ;
        }

        // For example, A/B becomes /A/B and then /A/B/. The field itself is overwritten each time.
        if ( !path.endsWith("/") ) path += "/";
        // Collapsing after the slashes are added turns //x//y/ into /x/y/ but keeps a run of
        // slashes that follows a colon.
        path = ReplaceDoubleSlashToSingle(path);
        return path;
    }

    private static String ReplaceDoubleSlashToSingle(String str) {
        Pattern p = Pattern.compile("(^|[^:^\\/])(\\/{2,})");
        Matcher m = p.matcher(str);

        if(m.find()) {
            str = m.replaceAll("$1/");
        }
        return str;
    }

    private static boolean isMatch(String regex, CharSequence input) {
        // A null regex or input counts as no match. Because find is used, the caller must anchor
        // with ^ to match only at the start.
        if ( ( regex == null ) || ( input == null ) ) return false;

        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(input);
        return m.find();
    }

    public final String getNodeName() {
        // Values of any other type give an empty name.
        String result = "";
        final T o = getValue();
        if (o instanceof QBU_RootNode) {
            result = ((QBU_RootNode)o).getName();
        }else if (o instanceof QBU_BranchNode) {
            result = ((QBU_BranchNode)o).getName();
        }else if (o instanceof QBU_LeafNode) {
            result = ((QBU_LeafNode)o).getName();
        }
        return result;
    }

    public final String getParentDir() {
        // At level 0 this returns just this node's name, with doubled slashes collapsed. Deeper
        // nodes join every ancestor's name with / and append their own. For example, root A,
        // branch B and node C give A/B/C, with no leading slash.
        if ( this.getLevel() > 0) {
            String path = "";
            QBU_TreeNode parentNode = this.getParentNode();
            while ( parentNode != null){
                if ( path.isEmpty())
                    path = parentNode.getNodeName();
                else
                    path = parentNode.getNodeName()+"/"+path;
                parentNode = parentNode.getParentNode();
            }
            path += "/"+this.getNodeName();
            return path;
        }else
            return ReplaceDoubleSlashToSingle(getNodeName());
    }
}
