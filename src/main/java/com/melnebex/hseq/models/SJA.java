/*
 * Persists one SJA form as an ormdroid Entity keyed by the integer id, and is Serializable so the
 * whole object can be serialized. Plain public fields hold the form text, with getters and setters
 * beside them. attr1 doubles as a type marker that setQRA writes and isQRA reads. isFinished and
 * isCompleted work out readiness from the current field values on each call, and isFinished uses a
 * shorter list of required fields when the form is marked QRA.
 */
package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

public class SJA extends Entity implements Serializable{
	/**
	 * The serial version is fixed, so serialized forms stay readable for as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	@Column(primaryKey = true)
	public int id;
	public String date;
	public String name;
	public String parti;
	public String projectName;
	public String location;
	public String mainTask;
	
	/**
	 * Defaults to 2, which already passes the isTotal > 0 checks in isFinished and isCompleted;
	 * only zero or negative values fail them.
	 */
	public int isTotal = 2;
	public String conclusion;
	public String signature1;
	public String signature2;
	
	// Complete or uncomplete
	public int complete = 0;
	
    /**
     * Starts at -1, and only getUpload and setUpload touch it here.
     */
    public int upload = -1;
    
    // "QRA" marks the form as a QRA
    public String attr1;
	
	public int getUpload() {
		return upload;
	}

	public void setUpload(int upload) {
		this.upload = upload;
	}
    
    public void setQRA() {
    	attr1 = "QRA";
    }
    
    public boolean isQRA() {
    	// Null-safe and case-sensitive: only the exact string written by setQRA returns true.
    	return attr1 != null && attr1.equals("QRA");
    }
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getParti() {
		return parti;
	}
	public void setParti(String parti) {
		this.parti = parti;
	}
	public String getProjectName() {
		return projectName;
	}
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getMainTask() {
		return mainTask;
	}
	public void setMainTask(String mainTask) {
		this.mainTask = mainTask;
	}
	public int getIsTotal() {
		return isTotal;
	}
	public void setIsTotal(int isTotal) {
		this.isTotal = isTotal;
	}
	public String getConclusion() {
		return conclusion;
	}
	public void setConclusion(String conclusion) {
		this.conclusion = conclusion;
	}
	public String getSignature1() {
		return signature1;
	}
	public void setSignature1(String signature1) {
		this.signature1 = signature1;
	}
	public String getSignature2() {
		return signature2;
	}
	public void setSignature2(String signature2) {
		this.signature2 = signature2;
	}
	
	public int getComplete() {
		return complete;
	}
	
	public void setComplete(int complete) {
		this.complete = complete;
	}
	
	/**
	 * Is the SJA scheme filled in or not. Does not care about other then that.
	 */
	
	public boolean isFinished() {
		// QRA forms skip the location and mainTask checks. Example: date, name, projectName,
		// conclusion and signature1 are filled, isTotal is 2 and location is empty; a QRA form
		// returns true and any other form returns false. A field that holds only spaces counts as
		// empty because of trim.
		if (isQRA()) {
			if (date == null || date.trim().equals(""))
				return false;
			if (name == null || name.trim().equals(""))
				return false;
			if (projectName == null || projectName.trim().equals(""))
				return false;
		
			if (isTotal <= 0)
				return false;
			if (conclusion == null || conclusion.trim().equals(""))
				return false;
			if (signature1 == null || signature1.trim().equals(""))
				return false;
		} else {
			if (date == null || date.trim().equals(""))
				return false;
			if (name == null || name.trim().equals(""))
				return false;
			if (projectName == null || projectName.trim().equals(""))
				return false;
			if (location == null || location.trim().equals(""))
				return false;
			if (mainTask == null || mainTask.trim().equals(""))
				return false;
			
			if (isTotal <= 0)
				return false;
			if (conclusion == null || conclusion.trim().equals(""))
				return false;
			if (signature1 == null || signature1.trim().equals(""))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Are the total choice, conclusion and first signature filled in.
	 */
	
	public boolean isCompleted() {
		// Unlike isFinished, this ignores the header fields and the QRA marker, so a form with
		// only isTotal 2, a conclusion and signature1 set returns true.
		if (isTotal <= 0)
			return false;
		if (conclusion == null || conclusion.trim().equals(""))
			return false;
		if (signature1 == null || signature1.trim().equals(""))
			return false;
		
		return true;
	}
}
