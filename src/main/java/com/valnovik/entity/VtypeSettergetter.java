/*
 * Plain mutable holder of six package-private String values, with one getter and one setter each
 * and no validation or logic.
 */
package com.valnovik.entity;

/**
 * No constructor is declared, so the default one leaves every field null until its setter is
 * called. Code in the same package can also set the fields directly.
 */
public class VtypeSettergetter {
	String modelid;
	String modelname;
	String seat;
	String Vcode;
	String Vid;
     String Caboperatorid;

	public String getModelid() {
		return modelid;
	}

	public void setModelid(String modelid) {
		this.modelid = modelid;
	}

	public String getModelname() {
		return modelname;
	}

	public void setModelname(String modelname) {
		this.modelname = modelname;
	}

	public String getSeat() {
		return seat;
	}

	public void setSeat(String seat) {
		this.seat = seat;
	}

	public String getVcode() {
		return Vcode;
	}

	public void setVcode(String vcode) {
		Vcode = vcode;
	}

	public String getVid() {
		return Vid;
	}

	public void setVid(String vid) {
		Vid = vid;
	}

	public String getCaboperatorid() {return Caboperatorid;}

	public void setCaboperatorid(String caboperatorid) {
		Caboperatorid = caboperatorid;
	}

}
