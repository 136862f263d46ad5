package com.solrinix.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>树形结构的XML文档内存结构中的一个节点，管理其子元素、父元素、标记名称、文本值以及属性列表。</p>
 * 
 * @see Attribute
 * @see org.xml.sax.AttributeList
 * 
 */
public class Element implements Serializable {

    // for <#PCDATA>[CDATA]</> xml node,by defalt,user may ignore text node while parsing XML file.
    public static final String TAG_TEXT = "#text";

    /**
     * the parent of this element instance object.it can be
     * <code>null<code/> for the root `Element`.
     */
    private Element parent;
    /**
     * the tag name of this `Element`.
     */
    private String tagName;
    /**
     * the cdata of this `Element`.if it is a text node,the value
     * may be *sample* or PCDATA.
     */
    private String tagValue;

    /**
     * the list of <code>Element<code/> children.
     */
    private List<Element> children;

    /**
     * the <code>Attribute<code/> list associated to this <code>Element</code> instance.
     */
    private ArrayList<Attribute> attriutes;


    /****************************************************************************************
     *  Constructors                            	                                            *
     ***************************************************************************************/
    public Element() {}

    /**
     * construct a `Element` with this special tag name.
     * @param tagName -the tag name of this `Element`
     */
    public Element(String tagName) {
        this.tagName = tagName;
    }

    /**
     * Number of children of this <code>Element<code/>.
     */
    public int getChildrenCount() {
        return children != null ? children.size() : 0;
    }

    /**
     * Get children of this <code>Element<code/>.
     */
    public Iterator<Element> getChildren() {
        // When there are children, the iterator walks the live list, so its remove() alters this
        // element. Otherwise it walks a fresh empty list.
        return children != null ? children.iterator() : new LinkedList<Element>().iterator();
    }

    /**
     * Get children of this <code>Element<code/> match the special tagName.
     * @param tagName -the target tag name children you query.
     */
    public Iterator<Element> getChildren(String tagName) {
        // Unlike getChildren(), this returns a separate list of matches in document order, so
        // removing through it does not affect this element.
        List<Element> sub = new LinkedList<Element>();
        storeChildren(tagName, sub);
        return sub.iterator();
    }

    /**
     * Store children of this <code>Element<code/> match the special tagName to the
     * childrenStore.
     * @param tagName -the target tag name children you query.
     * @param childrenStore -the None-null store of matched children.
     */
    public void storeChildren(String tagName, List childrenStore) {
        // A null tag name stores nothing and leaves childrenStore unchanged.
        if(tagName != null) {
            Element child;
            // getChildrenCount() yields 0 when the list is null, so children.get is never reached
            // without a list.
            int n = getChildrenCount();
            for(int i = 0; i < n; i++) {
                child = children.get(i);
                // Comparing from the argument side means a child with a null tag name never
                // matches and never throws.
                if( tagName.equals(child.tagName) ) {
                    childrenStore.add(child);
                }
            }
        }
    }

    /**
     * get sub element count of this element which has the spec tag name.
     * @param tagName - the target tag name children you query.
     * @return int number of matched children of this <code>Element<code/>
     */
    public int getChildrenCount(String tagName) {
        int cnt = 0;
        if(tagName != null) {
            Element child;
            int n = getChildrenCount();
            for(int i = 0; i < n; i++) {
                child = children.get(i);
                if( tagName.equals(child.tagName) ) {
                    cnt++;
                }
            }
        }
        return cnt;
    }

    /**
     * test if there is any sub element whit the specify tagName.
     * @param tagName - the target tag name children you query.if this parameter is null,
     *					it means do your query without text node `#text`.
     * @return true if there is having a Element instance whit the specify tagName excluding 
     *			the text sub Element
     */
    public boolean existsChild(String tagName) {
        Element child;
        int n = getChildrenCount();
        if(tagName != null) {
            for(int i = 0; i < n; i++) {
                child = children.get(i);
                if( tagName.equals(child.tagName) ) {
                    return true;
                }
            }
            return false;
        } else {
            for(int i = 0; i < n; i++) {
                child = children.get(i);
                // A null tag name means "any non-text child": every name beginning with '#', such
                // as TAG_TEXT, is skipped. Each child must have a non-empty tag name here, since
                // charAt(0) throws on a null or empty name.
                if(child.tagName.charAt(0) != '#') {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Get child for the supplied element name, or <code>null</code> if no such element exists.
     * @param tagName -the query tag name.
     */
    public Element getChild(String tagName) {
        // The field is read once into a local so the null check and the loop use the same list.
        List<Element> children = this.children;
        if(tagName != null && children != null) {
            Element child;
            for(int i = 0; i < children.size(); i++) {
                child = children.get(i);
                if( tagName.equals(child.tagName) ) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Get child for the supplied index.
     * @param index - int the index of children.
     * @throws IndexOutOfBoundsException if index is not valid
     *         according to getChildrenCount().
     */
    public Element getChild(int index) {
        List<Element> children = this.children;
        // Any index outside [0, size) throws, including any index when there are no children. The
        // message gives the valid range, for example "[0,3)".
        if(children != null && (index >= 0 && index < children.size()) ) {
            return children.get(index);
        } else {
            throw new IndexOutOfBoundsException("[0," + 
                (children != null ? children.size() : 0) + ")");
        }
    }

    /**
     * add a new sub element in to this `Element`.after this add operation,
     * it will update the parent reference of this child `Element`.
     * @param child a child of this `Element`.
     */
    public void addChild(Element child) {
        if(child == null) {
            throw new NullPointerException();
        } else if(children == null) {
            // The children list stays null until the first add, so every reader must treat null as
            // "no children". The initial capacity of 2 suits the usual small fan-out.
            children = new ArrayList<Element>(2);
        }
        children.add(child);
        // Only the child's back-reference is set. The child is not removed from any earlier
        // parent's list, and adding the same child twice lists it twice.
        child.setParent(this);
    }

    /**
     * Gets the number of attributes of this tag.
     * @return int the number of attributes
     */
    public int getAttributesCount() {
        return attriutes != null ? attriutes.size() : 0;
    }

    /**
     * Returns the value of the indicated attribute.
     * @param name - the name of the attribute.
     * @return the value of the named attribute, null if there isn't one.
     */
    public String getAttributeValue(String name) {
        // Names are not checked for duplicates on add, so the first attribute with this name wins.
        if(name != null && attriutes != null) {
            Attribute attr;
            for(int i = 0; i < attriutes.size(); i++) {
                attr = attriutes.get(i);
                if( name.equals(attr.getName()) ) {
                    return attr.getValue();
                }
            }
        }
        return null;
    }

    /**
     * get the index of this attribute.
     * @return -1 if not found
     */
    public int indexOfAttribute(String name) {
        if(name != null && attriutes != null) {
            Attribute attr;
            for(int i = 0; i < attriutes.size(); i++) {
                attr = attriutes.get(i);
                if( name.equals(attr.getName()) ) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * test if this name is exsits.
     * @param name -the target attribute name of this Element.
     */
    public boolean hasAttribute(String name) {
        if( indexOfAttribute(name) != -1 ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * get attribute at the specified index.
     * @param i -the index of the the target attribute.
     * @see Attribute
     * @throws IndexOutOfBoundsException - if i < 0 || i >= getAttributesCount()
     */
    public Attribute getAttribute(int i) {
        // The attribute list is created only by addAttibute or encureAttributesCount with a
        // positive count. Until then this call throws NullPointerException rather than
        // IndexOutOfBoundsException, so check getAttributesCount() first.
        return attriutes.get(i);
    }

    /**
     * add a non-null `Attribute` object to this tag.
     * @see Attribute
     */
    public void addAttibute(Attribute attribute) {
        if(attribute == null) {
            throw new NullPointerException();
        } else if(attriutes == null) {
            attriutes = new ArrayList<Attribute>(2);
        }
        attriutes.add(attribute);
    }

    /**
     * ensure the attibute count of this tag.if this method' parameter value is 0 or less, 
     * it will rid of the current attribute list.
     * @param cnt - the count of attribute.
     */
    public void encureAttributesCount(int cnt) {
        if(cnt <= 0) {
            // A count of zero or less discards every existing attribute, not just spare capacity.
            // A positive count never shrinks or drops entries.
            attriutes = null;
        } else 
        if(attriutes == null) {
            attriutes = new ArrayList<Attribute>(cnt);
        } else {
            attriutes.ensureCapacity(cnt);
        }
    }

    /**
     * set tag name when it is for sax parsering.
     */
    public void setTagName(String tagName){
        this.tagName = tagName;
    }

    /**
     * get the tag name of this tag.
     */
    public String getTagName() {
        return this.tagName;
    }


    /**
     * set the parent of this element.
     */
    public void setParent(Element parent) {
        this.parent = parent;
    }

    /**
     * get the parent of this element,can be null.
     */
    public Element getParent() {
        return parent;
    }

    /**
     * set the text value of this element.it may be a PCDATA or special text.
     */
    public void setTagValue(String tagValue) {
        this.tagValue = tagValue;
    }

    /**
     * get the text value of this element.it may be a PCDATA or special text.
     */
    public String getTagValue() {
        return tagValue;
    }

    /**
     * get the default tag represented value of this full `Element` object.
     */
    public String toString() {
        // String.valueOf turns a null tag name into the text "null" instead of throwing.
        return String.valueOf(tagName);
    }
}
