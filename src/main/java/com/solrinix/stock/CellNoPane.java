/*
 * Swing panel that shows or edits a storage cell number in three parts, line, column and layer,
 * each with a caption label. The parts use combo boxes, integer text fields or components the
 * caller supplies. getValue reads the three parts and joins them, after transformNo pads or trims
 * each one to the digit count of its maximum. setValue splits a code through StockCell and loads
 * the parts back. The max setters change that width and the text field limits.
 */
package com.solrinix.stock;

import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCIntTextField;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CellNoPane extends JPanel{
	private JComponent line,column,layer;
	public static final String ALL="全部";
	public static final String[] DEFAULT_LABEL = new String[] {"排号","列号","层号"};
	private final String[] label;
	private JLabel lblName;
	/**
	 * Upper limits for each part. Their digit count sets the width used in getValue, so the
	 * default 99 gives two characters per part.
	 */
	private short maxLineNo=99,maxColumnNo=99,maxLayerNo=99; 

	/**
	 * @param editable 是选择栏还是编辑框
	 */
	public CellNoPane(boolean editable, String[] labels) {
		super(new FlowLayout(FlowLayout.LEFT,5,0));
		
		// True builds combo boxes and false builds integer fields. The fields always start with
		// the default 99 limits, because the max setters can only run after construction.
		if(editable){
			line = new JComboBox<Object>();
			column = new JComboBox<Object>();
			layer = new JComboBox<Object>();	
		}else{
			line = new ZCIntTextField(0L, maxLineNo, 3);
			column = new ZCIntTextField(0L, maxColumnNo, 3);
			layer = new ZCIntTextField(0L, maxLayerNo, 3);
		}
		this.label=labels;
		this.layoutComponents();
	}

	public CellNoPane(String[] strs, JComponent[] comps){
		this(null, strs, comps);
	}
	/**
	 * comps must hold at least three components in line, column, layer order, and strs at least
	 * three captions. The name label is added before layoutComponents, so it sits leftmost.
	 */
	public CellNoPane(String name, String[] strs, JComponent[] comps){
		super(new FlowLayout(FlowLayout.LEFT,5,0));
		if(name!=null && name.length()>0){
			this.add(lblName = new JLabel(name));
		}
		label= strs;
		this.line = comps[0];
		this.column = comps[1];
		this.layer = comps[2];
		this.layoutComponents();
	}

	private void layoutComponents() {
		this.add(new JLabel(label[0]));
		this.add(line);
		this.add(new JLabel(label[1]));
		this.add(column);
		this.add(new JLabel(label[2]));
		this.add(layer);
	}

	@Override
	public String toString() {
		return this.getValue();
	}

	public String getValue(){
		String strLine,strColumn,strLayer;
		// Only line's type is checked, so column and layer must be the same kind of component or
		// the casts fail. An empty combo selection becomes the text "null", which is longer than
		// the width and passes through unchanged.
		if(line instanceof JComboBox){
			strLine = String.valueOf(((JComboBox) line).getSelectedItem());
			strColumn = String.valueOf(((JComboBox) column).getSelectedItem());
			strLayer = String.valueOf(((JComboBox) layer).getSelectedItem());
		}else{
			strLine = ((JTextField)line).getText();
			strColumn = ((JTextField)column).getText();
			strLayer = ((JTextField)layer).getText();
		}
		return new StringBuilder().append(transformNo(strLine, maxLineNo)).append(
				transformNo(strColumn, maxColumnNo)).append(
				transformNo(strLayer, maxLayerNo)).toString();
	}
	
	
	
	/**
	 * Example with maxNo 99, so width 2: ALL becomes "__", "2" becomes "02", "" becomes "00" and
	 * "007" loses one zero to give "07". "100", and any shorter text that does not start with a
	 * digit, stay as they are.
	 */
	String transformNo(String value, int maxNo) {
		int alength = Integer.toString(maxNo).length();
		int vlength = value.length();
		if(ALL.equals(value)){ // convert to all "_";
			char[] b = new char[alength];
			Arrays.fill(b, '_');
			value = new String(b);
		} else if (vlength < alength) {
			// prepend 0s, eg 2, 02 , or 001
			 if(vlength ==0 || Character.isDigit(value.charAt(0))){ //empty or digits
				char[] b = new char[alength - vlength];
				Arrays.fill(b, '0');
				value = new String(b).concat(value);
			}
		} else if (vlength > alength) {
			// remove prepending 0s, if length exceeds
			int j;
			// Strips leading zeros, but no more than the excess length, so the result never gets
			// shorter than the width.
			for (j = 0; j < vlength - alength && value.charAt(j)=='0'; j++)
				;
			if (j > 0)
				value = value.substring(j);
			return value;
		}
		return value;
	}
	public void setValue(String value) {
		String[] store = new String[3];
		StockCell.fetchLineColumnLayer(value,store);
		String strLine = store[0];
		String strColumn = store[1];
		String strLayer = store[2];
		// Each combo gets a new model holding the parsed part and ALL. The model selects its first
		// entry, which is the parsed part.
		if(line instanceof JComboBox){
			((JComboBox)line).setModel(new DefaultComboBoxModel<Object>(
					new Object[]{strLine,ALL}));
			((JComboBox)column).setModel(new DefaultComboBoxModel<Object>(
					new Object[]{strColumn,ALL}));
			((JComboBox)layer).setModel(new DefaultComboBoxModel<Object>(
					new Object[]{strLayer,ALL}));
		}else{
			((JTextField)line).setText(strLine);
			((JTextField)column).setText(strColumn);
			((JTextField)layer).setText(strLayer);
		}
	}
	public JComponent getColumn() {
		return column;
	}
	public JComponent getLayer() {
		return layer;
	}
	public JComponent getLine() {
		return line;
	}
	
	public void bindOn(TextFieldGroup tfg){
		tfg.addInput(line);
		tfg.addInput(column);
		tfg.addInput(layer);
	}
	public void unbindFrom(TextFieldGroup tfg){
		tfg.removeInput(line);
		tfg.removeInput(column);
		tfg.removeInput(layer);
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Component#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// Changes the enabled state of every child, including the caption labels and the name
		// label.
		Component[] comps = this.getComponents();
		for(int i=0;i<comps.length;i++){
			comps[i].setEnabled(enabled);
		}
	}

	public void setEditable(boolean b) {
		setEditable(line, b);
		setEditable(column,b);
		setEditable(layer,b);
	}
	public void setEditable(JComponent comp, boolean editable){
		if (comp instanceof JTextField) {
			((JTextField) comp).setEditable(editable);
		} else if (comp instanceof JComboBox) {
			((JComboBox) comp).setEditable(editable);
		}
	}
	public JLabel getNameLabel() {
		return lblName;
	}
	/**
	 * Zero or negative limits are rejected. With a limit of 100 the width grows to three, so 7
	 * reads as 007.
	 */
	public void setMaxLineNo(short number){
		if(number<=0) throw new IllegalArgumentException();
		maxLineNo =number;
		if(line instanceof ZCIntTextField){
			((ZCIntTextField)line).setMax(number);
		}
	}
	public void setMaxColumnNo(short number){
		if(number<=0) throw new IllegalArgumentException();
		maxColumnNo = number;
		if(column instanceof ZCIntTextField){
			((ZCIntTextField)column).setMax(number);
		}
	}
	public void setMaxLayerNo(short number){
		if(number<=0) throw new IllegalArgumentException();
		maxLayerNo = number;
		if(layer instanceof ZCIntTextField){
			((ZCIntTextField)layer).setMax(number);
		}
	}
	
}
