/*
 * Holds a packages reply: a status, a message and a list of groups, each with an id, a name and
 * its packages. Each package carries provider ids and names, several price and discount fields, an
 * offer type and date range, and a list of provider addresses with coordinates, distance, radius
 * and wait time. Every value is a String, so prices, dates and coordinates need parsing before any
 * calculation. The snake_case field names are what a mapper binding by field name relies on, so
 * renaming one would leave it unfilled. The top class and each nested class implement
 * Serializable.
 */
package com.lantenor.beans;

import java.io.Serializable;
import java.util.List;

public class BeanGsonPackages implements Serializable {

	/**
	 * Raw status text; this class does not interpret it.
	 */
	private String status;
	private String message;
	/**
	 * Null until set, so check it before iterating the groups.
	 */
	private List<JsonArrayEntity> jsonArray;

	public void setStatus(String status) {
		this.status = status;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setJsonArray(List<JsonArrayEntity> jsonArray) {
		this.jsonArray = jsonArray;
	}

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public List<JsonArrayEntity> getJsonArray() {
		return jsonArray;
	}

	/**
	 * One group in the reply, identified by id and name.
	 */
	public static class JsonArrayEntity implements Serializable{

		private String id;
		private String name;

		/**
		 * Packages in this group; null when not set.
		 */
		private List<PackageArrayEntity> packageArray;

		public void setId(String id) {
			this.id = id;
		}

		public void setName(String name) {
			this.name = name;
		}



		public void setPackageArray(List<PackageArrayEntity> packageArray) {
			this.packageArray = packageArray;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}



		public List<PackageArrayEntity> getPackageArray() {
			return packageArray;
		}

		/**
		 * One provider's package, holding the provider's identifiers, its pricing and its
		 * addresses.
		 */
		public static class PackageArrayEntity implements Serializable{
			private String provider_package_id;
			private String provider_name;
			private String provider_category_id;
			private String provider_id;
			private String packages_id;
			private String provider_package;
			/**
			 * price, md_price, md_discount, discount and new_price are all strings; none is
			 * derived from another here, so each must be read as given.
			 */
			private String price;
			private String package_detail;
			private String package_description;
			private String md_price;
			private String md_discount;
			/**
			 * Offer type and details are stored as text with no meaning given to them in this
			 * class.
			 */
			private String offer_type;
			private String discount;
			private String new_price;
			private String offer_details;
			/**
			 * Dates are strings in whatever format they arrive in; compare them only after
			 * parsing.
			 */
			private String from_date;
			private String to_date;

			/**
			 * Addresses where this package is offered; null when not set.
			 */
			private List<AddressArrayEntity> addressArray;

			public void setProvider_package_id(String provider_package_id) {
				this.provider_package_id = provider_package_id;
			}

			public void setProvider_name(String provider_name) {
				this.provider_name = provider_name;
			}

			public void setProvider_category_id(String provider_category_id) {
				this.provider_category_id = provider_category_id;
			}

			public void setProvider_id(String provider_id) {
				this.provider_id = provider_id;
			}

			public void setPackages_id(String packages_id) {
				this.packages_id = packages_id;
			}

			public void setProvider_package(String provider_package) {
				this.provider_package = provider_package;
			}

			public void setPrice(String price) {
				this.price = price;
			}

			public void setPackage_detail(String package_detail) {
				this.package_detail = package_detail;
			}

			public void setPackage_description(String package_description) {
				this.package_description = package_description;
			}

			public void setMd_price(String md_price) {
				this.md_price = md_price;
			}

			public void setMd_discount(String md_discount) {
				this.md_discount = md_discount;
			}

			public void setOffer_type(String offer_type) {
				this.offer_type = offer_type;
			}

			public void setDiscount(String discount) {
				this.discount = discount;
			}

			public void setNew_price(String new_price) {
				this.new_price = new_price;
			}

			public void setOffer_details(String offer_details) {
				this.offer_details = offer_details;
			}

			public void setFrom_date(String from_date) {
				this.from_date = from_date;
			}

			public void setTo_date(String to_date) {
				this.to_date = to_date;
			}

			public void setAddressArray(List<AddressArrayEntity> addressArray) {
				this.addressArray = addressArray;
			}

			public String getProvider_package_id() {
				return provider_package_id;
			}

			public String getProvider_name() {
				return provider_name;
			}

			public String getProvider_category_id() {
				return provider_category_id;
			}

			public String getProvider_id() {
				return provider_id;
			}

			public String getPackages_id() {
				return packages_id;
			}

			public String getProvider_package() {
				return provider_package;
			}

			public String getPrice() {
				return price;
			}

			public String getPackage_detail() {
				return package_detail;
			}

			public String getPackage_description() {
				return package_description;
			}

			public String getMd_price() {
				return md_price;
			}

			public String getMd_discount() {
				return md_discount;
			}

			public String getOffer_type() {
				return offer_type;
			}

			public String getDiscount() {
				return discount;
			}

			public String getNew_price() {
				return new_price;
			}

			public String getOffer_details() {
				return offer_details;
			}

			public String getFrom_date() {
				return from_date;
			}

			public String getTo_date() {
				return to_date;
			}

			public List<AddressArrayEntity> getAddressArray() {
				return addressArray;
			}

			/**
			 * One provider address with location and timing values, all strings.
			 */
			public static class AddressArrayEntity implements Serializable{
				private String provider_address_id;
				private String details;
				/**
				 * Distance and radius are plain strings, so comparing them needs parsing first.
				 */
				private String distance;
				private String radius;
				/**
				 * Parsing lat or lng with Double.parseDouble throws NumberFormatException on an
				 * empty string and NullPointerException on null, so check both first.
				 */
				private String lat;
				private String lng;
				/**
				 * Held as text with no conversion.
				 */
				private String wait_time;

				public void setProvider_address_id(String provider_address_id) {
					this.provider_address_id = provider_address_id;
				}

				public void setDetails(String details) {
					this.details = details;
				}

				public void setDistance(String distance) {
					this.distance = distance;
				}

				public void setRadius(String radius) {
					this.radius = radius;
				}

				public void setLat(String lat) {
					this.lat = lat;
				}

				public void setLng(String lng) {
					this.lng = lng;
				}

				public void setWait_time(String wait_time) {
					this.wait_time = wait_time;
				}

				/**
				 * These getters return each field unchanged, possibly null.
				 */
				public String getProvider_address_id() {
					return provider_address_id;
				}

				public String getDetails() {
					return details;
				}

				public String getDistance() {
					return distance;
				}

				public String getRadius() {
					return radius;
				}

				public String getLat() {
					return lat;
				}

				public String getLng() {
					return lng;
				}

				public String getWait_time() {
					return wait_time;
				}
			}
		}
	}
}
