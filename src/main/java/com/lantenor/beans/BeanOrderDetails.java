/*
 * Collects one order being assembled: a category id, the chosen tests and prescriptions, a
 * provider entry and a user address entry. It only stores references and enforces no link between
 * its parts. It implements Serializable, which also requires the beans it holds to be
 * serializable.
 */
package com.lantenor.beans;

import java.io.Serializable;
import java.util.LinkedList;

public class BeanOrderDetails  implements Serializable{

	/**
	 * Starts at 0, so getCatId returns 0 until setCatId is called.
	 */
	private long catId=0;

	public long getCatId() {
		return catId;
	}

	public void setCatId(long catId) {
		this.catId = catId;
	}

	/**
	 * Both lists are null until set, and the setters keep the list given rather than a copy.
	 */
	private LinkedList<BeanTest> listTest;

	private LinkedList<BeanPrescription> listPrescription;

	/**
	 * Holds a single entry from BeanProviderList's and BeanUserAddress's reply lists rather than a
	 * whole reply.
	 */
	private BeanProviderList.JsonArrayEntity providerBean;

	private BeanUserAddress.JsonArrayEntity userAddressBean;

	public LinkedList<BeanTest> getListTest() {
		return listTest;
	}

	public void setListTest(LinkedList<BeanTest> listTest) {
		this.listTest = listTest;
	}

	public LinkedList<BeanPrescription> getListPrescription() {
		return listPrescription;
	}

	public void setListPrescription(
			LinkedList<BeanPrescription> listPrescription) {
		this.listPrescription = listPrescription;
	}

	public BeanProviderList.JsonArrayEntity getProviderBean() {
		return providerBean;
	}

	public void setProviderBean(BeanProviderList.JsonArrayEntity providerBean) {
		this.providerBean = providerBean;
	}

	public BeanUserAddress.JsonArrayEntity getUserAddressBean() {
		return userAddressBean;
	}

	public void setUserAddressBean(
			BeanUserAddress.JsonArrayEntity userAddressBean) {
		this.userAddressBean = userAddressBean;
	}

}
