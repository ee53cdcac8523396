/*
 * Describes one form field as a Serializable value: its kind from FieldTypeEnum, a text subtype, a
 * spinner type, the storage key dbId, its title and entered value, and selection indexes. Every
 * constructor chains to the five-argument one, which also sets index to the default for the field
 * kind. Most members are plain accessors, and FieldTypeEnum.getFieldType turns a type name string
 * into a constant.
 */
package com.melnebex.hseq.reports.models;

import java.io.Serializable;

public class ReportItem implements Serializable {
	/**
	 * Kept fixed so that streams written by this class still deserialize after compatible changes;
	 * changing it makes older serialized items fail to load.
	 */
	private static final long serialVersionUID = 1L;
	
	private FieldTypeEnum fieldType;
	private TextFieldTypeEnum textfieldType;
	/**
	 * Stays normal unless it is set, as DynamicReport does for its receiver item.
	 */
	private SpinnerTypeEnum spinnerType=SpinnerTypeEnum.normal;
	private String title, value, dbId, xmlTitle, checkboxStrings, hint;
	private int index, spinnerArrayId, largeEditFieldId, index_second, index_third;
	private ReportItem radiobutton_largetext;
	/**
	 * showInForm stays true unless the constructor that takes it, or its setter, changes it.
	 */
	private boolean mandatory, showInForm=true;
	
	public ReportItem(final String title, final FieldTypeEnum fieldType, final TextFieldTypeEnum textfieldType, final String dbId, final boolean mandatory) {
		this.title = title;
		this.fieldType = fieldType;
		this.textfieldType = textfieldType;
		this.dbId = dbId;
		this.mandatory = mandatory;
		getDefaultIndex();
	}
	
	/**
	 * Same as the four-argument form, with the text subtype normal, but it also sets whether the
	 * field shows in the form.
	 */
	public ReportItem(String title, FieldTypeEnum fieldType, String dbId, boolean mandatory, boolean showInForm) {
		this(title, fieldType, TextFieldTypeEnum.normal, dbId, mandatory);
		
		this.showInForm = showInForm;
	}
	
	public ReportItem(String title, FieldTypeEnum fieldType, String dbId, boolean mandatory) {
		this(title, fieldType, TextFieldTypeEnum.normal, dbId, mandatory);
	}
	
	/**
	 * Takes the id of an array resource, stored after the main constructor has run.
	 */
	public ReportItem(final String title, final FieldTypeEnum fieldType, final TextFieldTypeEnum textfieldType, final String dbId, final boolean mandatory, final int spinnerArrayId) {
		this(title, fieldType, textfieldType, dbId, mandatory);
		
		this.spinnerArrayId = spinnerArrayId;
	}	
		
	/**
	 * Not a pure getter: it overwrites index with 1 for radio buttons and 0 for every other kind,
	 * so calling it discards a value set through setIndex. setFieldType does not call it, so
	 * changing the kind later keeps the old default.
	 */
	public int getDefaultIndex() {
		if (fieldType == FieldTypeEnum.radiobutton) {
			index = 1;
		} else {
			index = 0;
		}
		return index;
	}
	
	public String getDbId() {
		return dbId;
	}
	public void setDbId(String dbId) {
		this.dbId = dbId;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public FieldTypeEnum getFieldType() {
		return fieldType;
	}

	public void setFieldType(FieldTypeEnum fieldType) {
		this.fieldType = fieldType;
	}

	public TextFieldTypeEnum getTextfieldType() {
		return textfieldType;
	}

	public void setTextfieldType(TextFieldTypeEnum textfieldType) {
		this.textfieldType = textfieldType;
	}

	public int getSpinnerArrayId() {
		return spinnerArrayId;
	}

	public void setSpinnerArrayId(int spinnerArrayId) {
		this.spinnerArrayId = spinnerArrayId;
	}

	public int getLargeEditFieldId() {
		return largeEditFieldId;
	}

	public void setLargeEditFieldId(int largeEditFieldId) {
		this.largeEditFieldId = largeEditFieldId;
	}

	public ReportItem getRadiobutton_largetext() {
		return radiobutton_largetext;
	}

	public void setRadiobutton_largetext(ReportItem radiobutton_largetext) {
		this.radiobutton_largetext = radiobutton_largetext;
	}

	public SpinnerTypeEnum getSpinnerType() {
		return spinnerType;
	}

	public void setSpinnerType(SpinnerTypeEnum spinnerType) {
		this.spinnerType = spinnerType;
	}

	public boolean isShowInForm() {
		return showInForm;
	}

	public void setShowInForm(boolean showInForm) {
		this.showInForm = showInForm;
	}

	public String getXmlTitle() {
		return xmlTitle;
	}

	public void setXmlTitle(String xmlTitle) {
		this.xmlTitle = xmlTitle;
	}

	public String getCheckboxStrings() {
		// Never returns null: an unset value reads as an empty string.
		if (checkboxStrings == null) {
			return "";
		} else {
			return checkboxStrings;
		}
	}

	public void setCheckboxStrings(String checkboxStrings) {
		this.checkboxStrings = checkboxStrings;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public int getIndex_second() {
		return index_second;
	}

	public void setIndex_second(int index_second) {
		this.index_second = index_second;
	}

	public int getIndex_third() {
		return index_third;
	}

	public void setIndex_third(int index_third) {
		this.index_third = index_third;
	}
	
	public enum SpinnerTypeEnum {
		normal,
		receiver
	}

	public enum TextFieldTypeEnum {
		date,
		datetime,
		number,
		normal,
		phone
	}
	
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public enum FieldTypeEnum{
		textfield,
		largetext,
		spinner,
		connected_spinner,
		radiobutton,
		label,
		radiobutton_largetext,
		checkbox,
		gps;
		
		/**
		 * Matches the exact lowercase constant names, case-sensitively. Null, any other spelling
		 * or an unknown name falls back to textfield, so "Spinner" gives textfield.
		 */
		public static FieldTypeEnum getFieldType(String fieldType) {
			if ("textfield".equals(fieldType)) {
				return textfield;
			} else if ("largetext".equals(fieldType)) {
				return largetext;
			} else if ("spinner".equals(fieldType)) {
				return spinner;
			} else if ("radiobutton".equals(fieldType)) {
				return radiobutton;
			} else if ("checkbox".equals(fieldType)) {
				return checkbox;
			} else if ("label".equals(fieldType)) {
				return label;
			} else if ("radiobutton_largetext".equals(fieldType)) {
				return radiobutton_largetext;
			} else if ("gps".equals(fieldType)) {
				return gps;
			} else if ("connected_spinner".equals(fieldType)) {
				return connected_spinner;
			} else {
				return textfield;
			}
		}
	};
}
