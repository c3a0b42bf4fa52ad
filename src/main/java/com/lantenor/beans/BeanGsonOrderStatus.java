/*
 * Holds an order-status reply: a status, a message, and a list of orders, each with its products,
 * the status steps of its category, its history entries and its media. Every value is a String,
 * including ids, amounts, quantities and dates, so callers must parse them before doing arithmetic
 * or numeric comparison. The fields are snake_case; a reflection-based JSON mapper that binds by
 * field name relies on these exact names, so renaming one would leave it null. The top class and
 * each nested entity class implement Serializable, so the whole tree can be serialized when the
 * list implementations it holds are serializable too.
 */
package com.lantenor.beans;

import java.io.Serializable;
import java.util.List;

public class BeanGsonOrderStatus implements Serializable {

	/**
	 * Kept as the raw string; nothing in this class interprets it.
	 */
	private String status;
	private String message;
	/**
	 * Stays null until set, so callers must check it before iterating.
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
	 * One order in the reply, with its scalar details followed by four nested lists.
	 */
	public static class JsonArrayEntity implements Serializable {

		private String order_id;
		/**
		 * Shares its name with a field in StatusArrayEntity, which lets an order's current status
		 * be compared against the entries of statusArray.
		 */
		private String order_status_master_id;
		private String category_id;
		private String created;
		private String image;
		private String name;
		private String order_date;
		private String order_time;
		private String order_status;
		private String provider;
		/**
		 * Held as text only; nothing here ties it to a particular order_status value.
		 */
		private String reason;

		/**
		 * Line items of the order; null when not set.
		 */
		private List<ProductArrayEntity> productArray;

		/**
		 * Status steps for the order's category, each carrying its own sequence value.
		 */
		private List<StatusArrayEntity> statusArray;

		/**
		 * History and media lists are independent of statusArray; each of their entries repeats
		 * order_id.
		 */
		private List<OrderHistoryEntity> orderHistory;
		private List<OrderMediaEntity> orderMedia;

		/**
		 * Promo code and both amounts are plain strings; no relation between totalamount and
		 * finalamount is checked or computed here.
		 */
		private String promocode;
		private String totalamount;
		private String finalamount;

		/**
		 * The accessors below only read or assign one field each, with no checks or conversion.
		 */
		public String getPromocode() {
			return promocode;
		}

		public void setPromocode(String promocode) {
			this.promocode = promocode;
		}

		public String getTotalamount() {
			return totalamount;
		}

		public void setTotalamount(String totalamount) {
			this.totalamount = totalamount;
		}

		public String getFinalamount() {
			return finalamount;
		}

		public void setFinalamount(String finalamount) {
			this.finalamount = finalamount;
		}

		public void setOrder_id(String order_id) {
			this.order_id = order_id;
		}

		public void setOrder_status_master_id(String order_status_master_id) {
			this.order_status_master_id = order_status_master_id;
		}

		public void setCategory_id(String category_id) {
			this.category_id = category_id;
		}

		public void setCreated(String created) {
			this.created = created;
		}

		public void setImage(String image) {
			this.image = image;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setOrder_date(String order_date) {
			this.order_date = order_date;
		}

		public void setOrder_time(String order_time) {
			this.order_time = order_time;
		}

		public void setOrder_status(String order_status) {
			this.order_status = order_status;
		}

		public void setProvider(String provider) {
			this.provider = provider;
		}

		public void setReason(String reason) {
			this.reason = reason;
		}

		public void setProductArray(List<ProductArrayEntity> productArray) {
			this.productArray = productArray;
		}

		public void setStatusArray(List<StatusArrayEntity> statusArray) {
			this.statusArray = statusArray;
		}

		public void setOrderHistory(List<OrderHistoryEntity> orderHistory) {
			this.orderHistory = orderHistory;
		}

		public void setOrderMedia(List<OrderMediaEntity> orderMedia) {
			this.orderMedia = orderMedia;
		}

		public String getOrder_id() {
			return order_id;
		}

		public String getOrder_status_master_id() {
			return order_status_master_id;
		}

		public String getCategory_id() {
			return category_id;
		}

		public String getCreated() {
			return created;
		}

		public String getImage() {
			return image;
		}

		public String getOrder_date() {
			return order_date;
		}

		public String getOrder_time() {
			return order_time;
		}

		public String getName() {
			return name;
		}

		public String getOrder_status() {
			return order_status;
		}

		public String getProvider() {
			return provider;
		}

		public String getReason() {
			return reason;
		}

		public List<ProductArrayEntity> getProductArray() {
			return productArray;
		}

		public List<StatusArrayEntity> getStatusArray() {
			return statusArray;
		}

		public List<OrderHistoryEntity> getOrderHistory() {
			return orderHistory;
		}

		public List<OrderMediaEntity> getOrderMedia() {
			return orderMedia;
		}

		/**
		 * One product line; qty, price and new_price are strings, and no line total is derived
		 * here.
		 */
		public static class ProductArrayEntity implements Serializable {
			private String product_id;
			private String modified;
			private String created;
			private String product_name;
			private String product_details;
			private String qty;
			private String price;
			/**
			 * Stored next to price without any comparison, so either may be empty or null
			 * independently.
			 */
			private String new_price;


			public String getNew_price() {
				return new_price;
			}

			public void setNew_price(String new_price) {
				this.new_price = new_price;
			}

			public void setProduct_id(String product_id) {
				this.product_id = product_id;
			}

			public void setModified(String modified) {
				this.modified = modified;
			}

			public void setCreated(String created) {
				this.created = created;
			}

			public void setProduct_name(String product_name) {
				this.product_name = product_name;
			}

			public void setProduct_details(String product_details) {
				this.product_details = product_details;
			}

			public void setQty(String qty) {
				this.qty = qty;
			}

			public void setPrice(String price) {
				this.price = price;
			}

			public String getProduct_id() {
				return product_id;
			}

			public String getModified() {
				return modified;
			}

			public String getCreated() {
				return created;
			}

			public String getProduct_name() {
				return product_name;
			}

			public String getProduct_details() {
				return product_details;
			}

			public String getQty() {
				return qty;
			}

			public String getPrice() {
				return price;
			}
		}

		/**
		 * One step in a category's status sequence.
		 */
		public static class StatusArrayEntity implements Serializable {
			private String category_status_id;
			private String category_id;
			private String order_status_master_id;
			/**
			 * A string, so sorting by it as text puts "10" before "9"; parse it to an int for
			 * numeric order.
			 */
			private String sequence;
			private String created;
			/**
			 * Display name of the step, separate from any numeric id.
			 */
			private String statusname;

			public void setCategory_status_id(String category_status_id) {
				this.category_status_id = category_status_id;
			}

			public void setCategory_id(String category_id) {
				this.category_id = category_id;
			}

			public void setOrder_status_master_id(String order_status_master_id) {
				this.order_status_master_id = order_status_master_id;
			}

			public void setSequence(String sequence) {
				this.sequence = sequence;
			}

			public void setCreated(String created) {
				this.created = created;
			}

			public void setStatusname(String statusname) {
				this.statusname = statusname;
			}

			public String getCategory_status_id() {
				return category_status_id;
			}

			public String getCategory_id() {
				return category_id;
			}

			public String getOrder_status_master_id() {
				return order_status_master_id;
			}

			public String getSequence() {
				return sequence;
			}

			public String getCreated() {
				return created;
			}

			public String getStatusname() {
				return statusname;
			}
		}

		/**
		 * One history entry: the order id, a creation time and a status value, all strings.
		 */
		public static class OrderHistoryEntity implements Serializable {
			private String order_id;
			private String created;
			/**
			 * Held as given, with no link enforced to the order's current order_status.
			 */
			private String o_status;

			public void setOrder_id(String order_id) {
				this.order_id = order_id;
			}

			public void setCreated(String created) {
				this.created = created;
			}

			public void setO_status(String o_status) {
				this.o_status = o_status;
			}

			public String getOrder_id() {
				return order_id;
			}

			public String getCreated() {
				return created;
			}

			public String getO_status() {
				return o_status;
			}
		}

		/**
		 * One media item attached to an order.
		 */
		public static class OrderMediaEntity implements Serializable {
			private String order_id;
			private String created;
			private String media_url;
			/**
			 * Type and URL are independent strings; nothing here checks that the URL matches the
			 * type.
			 */
			private String media_type;
			/**
			 * The two detail fields are stored without any interpretation.
			 */
			private String details1;
			private String details2;

			public void setOrder_id(String order_id) {
				this.order_id = order_id;
			}

			public void setCreated(String created) {
				this.created = created;
			}

			public void setMedia_url(String media_url) {
				this.media_url = media_url;
			}

			public void setMedia_type(String media_type) {
				this.media_type = media_type;
			}

			public void setDetails1(String details1) {
				this.details1 = details1;
			}

			public void setDetails2(String details2) {
				this.details2 = details2;
			}

			public String getOrder_id() {
				return order_id;
			}

			public String getCreated() {
				return created;
			}

			public String getMedia_url() {
				return media_url;
			}

			public String getMedia_type() {
				return media_type;
			}

			public String getDetails1() {
				return details1;
			}

			public String getDetails2() {
				return details2;
			}
		}
	}
}
