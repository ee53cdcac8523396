/*
 * Builds the ordered list of form fields for one report type, chosen by index. Every list starts
 * with the t1 date field, then any type 8 date fields, then the t2 location spinner; fields for
 * the given type are appended in blocks after that. The list ends with a receiver spinner when
 * AUTOMAIL_ENABLED is set. Items are ReportItem descriptors keyed by dbId, and some keys are
 * shared between types: t4 for types 1 and 5, t16 for 2 and 3, and t30 for 5 and 7.
 */
package com.melnebex.hseq.reports.models;

import android.content.Context;

import com.melnebex.hseq.reports.models.ReportItem.FieldTypeEnum;
import com.melnebex.hseq.reports.models.ReportItem.SpinnerTypeEnum;
import com.melnebex.hseq.reports.models.ReportItem.TextFieldTypeEnum;

import java.util.ArrayList;

import no.melnebex.hseq.lakeside.R;
import no.melnebex.utils.AppConfiguration;

public class DynamicReport {
	
	/**
	 * An index outside 1 to 8 matches none of the type blocks and gets only the shared fields: 0
	 * gives t1, t2, t3, t6 and t12, while 9 gives t1, t2, t3 and t6, because the GPS field needs
	 * an index below 7. The context is used only for the receiver title. Example, index 7: t1, t2,
	 * t6, t40 to t43, then t30, with no department or GPS field.
	 */
	public static ArrayList<ReportItem> getReportItemListByIndex(final Context ctx, int index) {
		ArrayList<ReportItem> reportItemList = new ArrayList<ReportItem>();
		
		reportItemList.add(new ReportItem("Date and time", FieldTypeEnum.textfield, TextFieldTypeEnum.datetime, "t1", true));
		// Type 8 inserts t44, t45 and t46 before location, so its location field comes fifth.
		if (index==8) {
			reportItemList.add(new ReportItem("Date and time", FieldTypeEnum.textfield, TextFieldTypeEnum.datetime, "t44", true));
			reportItemList.add(new ReportItem("Date and time", FieldTypeEnum.textfield, TextFieldTypeEnum.datetime, "t45", true));
			reportItemList.add(new ReportItem("Date and time", FieldTypeEnum.textfield, TextFieldTypeEnum.normal, "t46", true));
		}																		
		// Location is mandatory for every type and carries R.array.Empty as its array id, like the
		// mandatory spinners further down.
		reportItemList.add(new ReportItem("Location", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t2", true, R.array.Empty));
		// Type 7 is the only type without the department spinner.
		if (index!=7) {
			reportItemList.add(new ReportItem("Department", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t3", false));
		}
		if (index==8) {
			reportItemList.add(new ReportItem("", FieldTypeEnum.textfield, "t47", false));
		}
		
		// Type 3 gets t37 to t39 here, so they come before its checkbox t15 from the chain below.
		if (index==3) {
			reportItemList.add(new ReportItem("", FieldTypeEnum.textfield, "t37", false));
			reportItemList.add(new ReportItem("", FieldTypeEnum.textfield, "t38", false));
			reportItemList.add(new ReportItem("", FieldTypeEnum.textfield, "t39", false));
		}
		// Adds one field for each type from 1 to 6; types 7 and 8 add nothing here.
		if (index==1) {
			reportItemList.add(new ReportItem("", FieldTypeEnum.spinner, "t4", false));
		} else if (index==2) {
			reportItemList.add(new ReportItem("", FieldTypeEnum.spinner, "t5", false));
		} else if (index==3) {
			reportItemList.add(new ReportItem("", FieldTypeEnum.checkbox, "t15", false));
		} else if (index==4) {
			reportItemList.add(new ReportItem("", FieldTypeEnum.textfield, TextFieldTypeEnum.number, "t8", false));
		} else if (index==5) {
			reportItemList.add(new ReportItem("", FieldTypeEnum.spinner, "t4", false));
		} else if (index==6) {
			reportItemList.add(new ReportItem("", FieldTypeEnum.textfield, "t31", false));
		}
		
		// Type 4 skips both t6 and the GPS field; types 7 and 8 and any larger index keep t6 but
		// skip GPS.
		if (index!=4) {
			reportItemList.add(new ReportItem("", FieldTypeEnum.textfield, "t6", false));
		}
		if (index != 4 && index < 7) {
			reportItemList.add(new ReportItem("", FieldTypeEnum.gps, "t12", false));
		}
		// Last type-specific block, followed only by the optional receiver. Example, index 4: t1,
		// t2, t3, t8, then t20 to t25.
		if (index==1) {
			reportItemList.add(new ReportItem("", FieldTypeEnum.largetext, "t7", false));
			reportItemList.add(new ReportItem("", FieldTypeEnum.largetext, "t9", false));
		} else if (index==2) { 
			reportItemList.add(new ReportItem("", FieldTypeEnum.largetext, "t16", false));
			reportItemList.add(new ReportItem("", FieldTypeEnum.spinner, "t13", false));
			reportItemList.add(new ReportItem("", FieldTypeEnum.largetext, "t14", false));
		} else if (index==3) { 
			reportItemList.add(new ReportItem("", FieldTypeEnum.largetext, "t16", false));
			reportItemList.add(new ReportItem("", FieldTypeEnum.spinner, "t17", false));
			reportItemList.add(new ReportItem("", FieldTypeEnum.largetext, "t18", false));
			reportItemList.add(new ReportItem("", FieldTypeEnum.largetext, "t19", false));
		} else if (index==4) {
			reportItemList.add(new ReportItem("", FieldTypeEnum.textfield, TextFieldTypeEnum.number, "t20", false));
			reportItemList.add(new ReportItem("", FieldTypeEnum.largetext, "t21", false));
			reportItemList.add(new ReportItem("", FieldTypeEnum.spinner, "t22", false));
			reportItemList.add(new ReportItem("", FieldTypeEnum.largetext, "t23", false));
			reportItemList.add(new ReportItem("", FieldTypeEnum.largetext, "t24", false));
			reportItemList.add(new ReportItem("", FieldTypeEnum.textfield, "t25", false));
		} else if (index==5) {
			reportItemList.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t26", true, R.array.Empty));
			reportItemList.add(new ReportItem("", FieldTypeEnum.checkbox, "t27", false));
			reportItemList.add(new ReportItem("", FieldTypeEnum.largetext, "t28", false));
			reportItemList.add(new ReportItem("", FieldTypeEnum.largetext, "t29", false));
			reportItemList.add(new ReportItem("", FieldTypeEnum.largetext, "t30", false));
		} else if (index==6) {
			reportItemList.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t32", true, R.array.Empty));
			reportItemList.add(new ReportItem("", FieldTypeEnum.largetext, "t33", false));
			reportItemList.add(new ReportItem("", FieldTypeEnum.largetext, "t34", false));
			reportItemList.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t35", true, R.array.Empty));
			reportItemList.add(new ReportItem("", FieldTypeEnum.textfield, "t36", false));
		} else if (index==7) {
			reportItemList.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t40", true, R.array.Empty));
			// This checkbox is built with the array-id constructor, so it is mandatory and carries
			// R.array.Empty like the spinners around it.
			reportItemList.add(new ReportItem("", FieldTypeEnum.checkbox, TextFieldTypeEnum.normal, "t41", true, R.array.Empty));
			reportItemList.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t42", true, R.array.Empty));
			reportItemList.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t43", true, R.array.Empty));
			reportItemList.add(new ReportItem("", FieldTypeEnum.largetext, "t30", false));
		} else if (index==8) {
			reportItemList.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t48", true, R.array.Empty));
			reportItemList.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t49", true, R.array.Empty));
			reportItemList.add(new ReportItem("", FieldTypeEnum.checkbox, TextFieldTypeEnum.normal, "t50", true, R.array.Empty));
			reportItemList.add(new ReportItem("", FieldTypeEnum.textfield, "t51", false));
			reportItemList.add(new ReportItem("", FieldTypeEnum.checkbox, "t52", false));
			reportItemList.add(new ReportItem("", FieldTypeEnum.largetext, "t53", false));
			reportItemList.add(new ReportItem("", FieldTypeEnum.largetext, "t54", false));
			reportItemList.add(new ReportItem("", FieldTypeEnum.largetext, "t55", false));
		}
		
		// The receiver item takes its title from string resources, unlike the fixed titles above,
		// and is given the receiver spinner type, which sets it apart from the normal spinners.
		if (AppConfiguration.AUTOMAIL_ENABLED) {
			ReportItem item = new ReportItem(ctx.getString(R.string.receiver_of_email), FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "receiver", true, R.array.Empty);
			item.setSpinnerType(SpinnerTypeEnum.receiver);
			reportItemList.add(item);
		}
		
		return reportItemList;
	}

}
