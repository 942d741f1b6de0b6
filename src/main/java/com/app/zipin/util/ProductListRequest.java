/*
 * Fetches one page of products and turns the JSON response into Product objects, category options
 * and saved filter data, then hands them to a CartListener. The setters fill in the query first.
 * RequestManager.enqueueRequest then passes the request to its ProcessQueue, because its type is
 * ProductList. execute calls ApiClient.getProductList and stores the response in dataSource, and
 * finish reads it back, so finish must run after execute. finish parses the products with their
 * optional child variants, writes brand and applied-filter JSON to SharedPreferences, and calls
 * deliverResult. The ProcessItem methods are fixed answers: the request never chains, never
 * cancels and has no follow-up request.
 */
package com.app.zipin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.app.zipin.api.ApiClient;
import com.app.zipin.dao.CartItem;
import com.app.zipin.dao.CategorySection.CategoryGroup.CategoryOption;
import com.app.zipin.data2.Product;
import com.app.zipin.model.ApiResponse;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product page query whose parsed results go to the CartListener rather than through getResult.
 */
public class ProductListRequest extends ProcessItem {
	/**
	 * Refilled on each successful finish and emptied by getNext; deliverResult passes this same
	 * list object to the listener.
	 */
	ArrayList<Product> products;
	/**
	 * Filter categories built from "layered_filters.categories", with an "All" entry added at the
	 * front in some cases.
	 */
	ArrayList<CategoryOption> categories;
	ArrayList<CartItem> cartItems;
	/**
	 * Receives the parsed lists in deliverResult; it must be set with setCallback before finish
	 * reaches a delivery.
	 */
	CartListener listener;
	/**
	 * Paging bounds, sent to the server as decimal strings; isReady compares them.
	 */
	int startIndex;
	int endIndex;
	/**
	 * Sent as a single key and value pair only when search is empty; filterValue is also the id
	 * given to a synthetic "All" category.
	 */
	String filterKey;
	String filterValue;
	String sortField;
	String sortDirection;
	String brands;
    String search;
    /**
     * Parsed from the response's "totalCount"; it stays 0 until a response supplies a number.
     */
    int totalCount;

	/**
	 * The request starts out with failed set to true and an empty errorMessage. The ProductList
	 * type is what routes it to the ProcessQueue in RequestManager.enqueueRequest and
	 * removeRequest.
	 */
	public ProductListRequest(SharedPreferences prefs, Context context)
	{
		this.prefs = prefs;
		this.context = context;
		this.taskRunner = new AsyncProcessRunner();
		this.failed = true;
		this.errorMessage = "";
		this.products = new ArrayList<Product>();
		this.categories = new ArrayList<CategoryOption>();
		this.cartItems = new ArrayList<CartItem>();
		this.requestType = RequestType.ProductList;
	}

	public void setStartIndex(int startIndex)
	{
		this.startIndex = startIndex;
	}
	
	public void setCallback(CartListener value)
	{
		this.listener = value;
	}

	@Override
	public void setScheduler(RequestManager manager) {
		super.setScheduler(manager);
	}

	@Override
	public void schedule() {
		super.schedule();
	}
	@Override
	public void chainFrom(ProcessItem request) {
		
	}

	public void setFilterKey(String value)
	{
		this.filterKey = value;
	}

	/**
	 * Passes the live products and categories lists and the whole response object, so the listener
	 * can read extra keys such as "totalCount" itself.
	 */
	public void deliverResult(JSONObject status)
	{
		listener.onItemsLoaded(products, categories, status);
	}
	public int getStartIndex()
	{
		return this.startIndex;
	}
	public void setEndIndex(int endIndex)
	{
		this.endIndex = endIndex;
	}
	
	public void setFilterValue(String value)
	{
		this.filterValue = value;
	}
	@Override
	public boolean canChainWith(ProcessItem request) {
		
		return false;
	}

	@Override
	public void prepare() {
		taskRunner.onRequestDone(this);
	}

	public void setSortField(String value)
	{
		this.sortField = value;
	}
	public void setSortDirection(String value)
	{
		this.sortDirection = value;
	}
	
	@Override
	public boolean hasNext() {
		return true;
	}

	public void setBrands(String value)
	{
		this.brands = value;
	}

	@Override
	public boolean isReady() {
		return startIndex >= endIndex;
	}

	@Override
	public void cancel() {
		
	}

    public void setSearch(String value)
    {
        this.search = value;
    }
	@Override
	public boolean isCancelled() {
		
		return false;
	}

	@Override
	public ProcessItem getNext() {
		this.products.clear();
		return null;
	}

	@Override
	public void execute() {
		// Query parameters for ApiClient.getProductList; the city id is passed separately.
		HashMap<String, String> filters = new HashMap<String, String>();
		// Falls back to city "1" when no city has been saved in preferences.
		String cityId = prefs.getString("cityId","1");
        // A non-empty search replaces the filter pair completely. For example, search "milk" sends
        // {search=milk, startIndex, endIndex} and leaves out filterKey and filterValue.
        if(search != null && !search.equalsIgnoreCase(""))
        {
            filters.put("search", search);
        }
        else {
            filters.put(filterKey, filterValue);
        }
        // The paging bounds are always sent, even when they are 0.
        filters.put("startIndex", this.startIndex+"");
        filters.put("endIndex", this.endIndex+"");
        // Sort direction, sort field and brands are added only when they are non-null and
        // non-empty. The "" that addProductRequest passes for sort option -1 therefore sends no
        // sort at all.
        if(sortDirection != null && !sortDirection.equalsIgnoreCase(""))
        {
            filters.put("sortDirection", sortDirection);
        }
        if(sortField != null && !sortField.equalsIgnoreCase("") )
        {
			filters.put("sortField", sortField);
		}
		if(brands != null && !brands.equalsIgnoreCase("") )
		{
			filters.put("brands", brands);
		}
		ApiClient client = new ApiClient(context);
		// The response is kept in dataSource, where finish picks it up.
		dataSource = client.getProductList(filters,cityId);
	}


	@Override
	public void finish() {
        // Reads the response that execute stored; the wish list is loaded at this point so that
        // each product can be flagged against it.
        ApiResponse status =  dataSource;
		ArrayList<CartItem> items = WishListLoader.loadWishList(this.prefs, this.context);

        // A response code of 10 takes the error path: errorMessage is set from the body, or from a
        // fixed text when there is no body, and nothing is delivered to the listener.
        if(status.code == 10)
        {
                if (status.body != null) {
                    errorMessage = status.body;
                } else {
                    errorMessage = "Please Check Internet Settings and Try Again";
                }
        }
        else
        {
            // Exceptions that the inner catches don't handle end up here, and then nothing is
            // delivered. Examples are a body that isn't JSON, a missing "products" array or a
            // category with no "name".
            try {
                Log.e("=============","==================="+status.body);
                // Emptied before parsing so that a reused request never appends to an older page.
                products.clear();
                JSONObject responseBody = new JSONObject(status.body.toString());
                JSONArray products_array = responseBody.getJSONArray("products");

                try {
                   // The value is read as a string and then parsed. A missing key leaves the old
                   // value. A non-numeric value throws NumberFormatException, which this
                   // JSONException catch does not handle, so parsing stops at the outer catch.
                   totalCount  = Integer.parseInt(responseBody.getString("totalCount"));

                }
                catch (JSONException e){
                    e.printStackTrace();

                }

                try {
                    // The whole layered_filters object is stored as "brandsData" only when its
                    // brands array has entries; otherwise "" is stored. If either key is missing,
                    // the saved value stays as it was.
                    JSONObject categories = responseBody.getJSONObject("layered_filters");
                    JSONArray brandsData = categories.getJSONArray("brands");
                    if (brandsData.length() > 0) {
                        prefs.edit().putString("brandsData", categories.toString()).commit();
                    } else {
                        prefs.edit().putString("brandsData", "").commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                try {
                    JSONObject appliedfilters = responseBody.getJSONObject("applied_filters");
                    // The applied filters are saved as JSON text, or cleared to "" when the
                    // response has none, so stale applied brands don't carry over.
                    prefs.edit().putString("appliedBrands", appliedfilters.toString()).commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                    prefs.edit().putString("appliedBrands","").commit();
                }


                // If the categories array is missing it stays null, and the categories list is
                // left empty after the clear below.
                JSONArray categories_array = null;
                try{
                    categories_array = responseBody.getJSONObject("layered_filters").getJSONArray("categories");
                }catch (JSONException e)
                {
                    e.printStackTrace();
                }

                this.categories.clear();
                if(categories_array != null)
                {
                    ArrayList<String> ids = new ArrayList<String>();
                    for(int x = 0; x < categories_array.length(); x++)
                    {
                        // Each category's name and id are read without a local catch, so a
                        // malformed entry aborts the whole response.
                        CategoryOption option = new CategoryOption(categories_array.getJSONObject(x).getString("name"), categories_array.getJSONObject(x).getString("id"), 0);
                        ids.add(categories_array.getJSONObject(x).getString("id"));
                        categories.add(option);
                    }
                    // "All" is added only when there are at least two categories and none of them
                    // is already named "All" in any letter case. Its id is filterValue unless the
                    // server returned that value as one of the category ids; then it is "0". For
                    // example, with ids 5 and 7, filterValue "3" gives All id "3", and filterValue
                    // "5" gives All id "0".
                    if(this.categories.size() > 1) {
                        boolean hasAll = false;
                        for (CategoryOption option : categories) {
                            if (option.getDisplayName().equalsIgnoreCase("All")) {
                                hasAll = true;
                                break;
                            }
                        }
                        if (!hasAll) {
                            String id = filterValue;
                            if (ids.contains(id)) {
                                id = "0";
                            }
                            CategoryOption option = new CategoryOption("All", id, 0);
                            // Placed at index 0, so "All" comes first in the list.
                            this.categories.add(0, option);
                        }
                    }

                }

                // When the page has no products, the categories are still delivered, together with
                // an empty products list.
                if(products_array.length() <= 0)
                {
                    Log.e("==========","-------Alex Morgan---");
                    deliverResult(responseBody);
                    return;
                }
                // kept across products: a product without "childs" reuses the previous array
                JSONArray array1 = null;
                // Every field has its own try, so a missing key leaves that one Product property
                // at its default and parsing goes on with the next field.
                for (int x = 0; x < products_array.length(); x++) {
                    JSONObject object = products_array.getJSONObject(x);
                    Product item = new Product();
                    try {
                        // The brand is stored through setSubCategory. This catch takes any
                        // Exception, not just JSONException.
                        item.setSubCategory(object.getString("brand"));
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    try {
                        item.setShortDescription(object.getString("name"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {

                        // The regular price is kept as its raw string through setCategory.
                        item.setCategory(object.getString("regular_price"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {
                        String val = object.getString("final_price");
                        // as text too: a guest's heart stores it as the list item's final_price
                        item.setSku(val);
                        // setSku runs before the numeric parse, so a final_price such as "12.5x"
                        // is still kept as text even though the price stays unset.
                        item.setPrice(new Double(val).doubleValue());
                    } catch (NumberFormatException e) {

                        e.printStackTrace();
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {
                        String val = object.getString("offer_discount");
                        // The discount is parsed from its string form here and set again at the
                        // getDouble call further down; when both succeed, the later value is the
                        // one that stands.
                        item.setSpecialPrice(new Double(val).doubleValue());
                    } catch (NumberFormatException e) {

                        e.printStackTrace();
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                    try {

                        // "category_ids" is read twice: here as text through setThumbnail, and
                        // further down as JSON array text through setTagsJson.
                        item.setThumbnail(object.getString("category_ids"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {

                        item.setBrand(object.getString("combo"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {

                        item.setTagsJson(object.getJSONArray("category_ids").toString());
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {

                        item.setGroup(object.getString("category_name").toString());
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {
                        // Unlike most fields, a missing "category_names" sets an explicit ""
                        // instead of leaving the default.
                        item.setUrl(object.getJSONArray("category_names").toString());
                    } catch (JSONException e) {
                        item.setUrl("");
                        e.printStackTrace();
                    }



                    try {

                        item.setSpecialPrice(object.getDouble("offer_discount"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                    try {

                        item.setIndex(object.getInt("is_discounted"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                    try {

                        item.setEntityId(object.getString("img"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }


                    try {

                        // The numeric product id is stored through setReviewCount; the wish-list
                        // match below reads "product_id" again from the JSON.
                        item.setReviewCount(object.getInt("product_id"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {
                        Log.e("===========","================="+object.getString("is_stock"));
                        item.setLabel(object.getString("is_stock"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }


                    try {

                        item.setImageUrl(object.getString("delivery_time"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }


                    try {

                        // childCount is stored through setStockStatus. It is read again below
                        // without a try, so a product that lacks it aborts the whole response.
                        item.setStockStatus(object.getInt("childCount"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                    try {

                        item.setDistance(object.getDouble("buying_price"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                    try {

                        item.setScore(object.getDouble("lowest_price"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                    try {

                        item.setJsonText(object.getString("business_rule"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                    try {

                        item.setTitle(object.getString("lowest_price_str"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }


                    // Each wish-list entry's product id is compared with the product id as a
                    // string, ignoring case; a match sets the favourite flag and stops the loop.
                    // For example, wish-list ids ["12","40"] and product 40 give false at i=0 and
                    // then true at i=1. An empty wish list leaves the default.
                    if (items.size() > 0) {
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).getProductId().equalsIgnoreCase("" + object.getInt("product_id"))) {
                                item.setFavourite(true);
                                break;
                            } else
                                item.setFavourite(false);
                        }

                    }

                    // Child variants are parsed only when childCount is positive.
                    if (object.getInt("childCount") > 0) {
                        try {
                            array1 = object.getJSONArray("childs");
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                        ArrayList<Product> childList = new ArrayList<>();

                         Product child = new Product();


                        for (int y = 0; y < array1.length(); y++) {
                            JSONObject childObject = array1.getJSONObject(y);

                             // Each child is parsed like its parent, with these differences: it
                             // reads "cweightvalue" into the stock text, it skips "combo" and
                             // "childCount", and it has no children of its own.
                             child = new Product();

                            try {

                                child.setSubCategory(childObject.getString("brand"));
                            }catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            try {

                                child.setShortDescription(childObject.getString("name"));
                            } catch (JSONException e) {

                                e.printStackTrace();
                            }
                           try {

                                child.setCategory(childObject.getString("regular_price"));
                            } catch (JSONException e) {

                                e.printStackTrace();
                            }

                            try {
                               String val = childObject.getString("final_price");
                               child.setSku(val);
                               child.setPrice(new Double(val).doubleValue());
                           } catch (NumberFormatException e) {

                           e.printStackTrace();

                            } catch (JSONException e) {

                            e.printStackTrace();

                            }

                            try {
                               String val = childObject.getString("offer_discount");
                              child.setSpecialPrice(new Double(val).doubleValue());
                           } catch (NumberFormatException e) {

                           e.printStackTrace();

                            } catch (JSONException e) {

                            e.printStackTrace();

                            }
                            try {
                              child.setThumbnail(childObject.getString("category_ids"));
                            } catch (JSONException e) {

                             e.printStackTrace();

                            }

                            try {

                              child.setLabel(childObject.getString("is_stock"));
                            } catch (JSONException e) {

                             e.printStackTrace();

                            }

                            try {
                               child.setGroup(childObject.getString("category_name").toString());
                           } catch (JSONException e) {

                            e.printStackTrace();

                           }
                            try {
                               child.setUrl(childObject.getJSONArray("category_names").toString());
                            } catch (JSONException e) {
                                child.setUrl("");
                                e.printStackTrace();

                            }

                            try {
                              child.setTagsJson(childObject.getJSONArray("category_ids").toString());
                           } catch (JSONException e) {

                             e.printStackTrace();

                           }
                            try {


                           child.setSpecialPrice(childObject.getDouble("offer_discount"));
                           } catch (JSONException e) {

                            e.printStackTrace();

                           }

                            try {


                            child.setIndex(childObject.getInt("is_discounted"));
                            } catch (JSONException e) {

                                e.printStackTrace();

                            }

                          try {


                               child.setEntityId(childObject.getString("img"));
                           } catch (JSONException e) {

                           e.printStackTrace();

                           }

                          try {


                              child.setReviewCount(childObject.getInt("product_id"));
                         } catch (JSONException e) {

                              e.printStackTrace();

                          }

                            try {

                                child.setStockText(childObject.getString("cweightvalue"));
                            }catch (Exception e)
                            {e.printStackTrace();}

                            try {
                              child.setImageUrl(childObject.getString("delivery_time"));
                         } catch (JSONException e) {

                               e.printStackTrace();

                        }
                         try {
                              child.setDistance(childObject.getDouble("buying_price"));
                        } catch (JSONException e) {

                               e.printStackTrace();

                        }
                          try {


                             child.setScore(childObject.getDouble("lowest_price"));
                         } catch (JSONException e) {

                             e.printStackTrace();

                          }
                           try {
                             child.setJsonText(childObject.getString("business_rule"));
                        } catch (JSONException e) {

                              e.printStackTrace();

                         }
                           try {

                              child.setTitle(childObject.getString("lowest_price_str"));
                               } catch (JSONException e) {

                                   e.printStackTrace();

                             }


                        // A child that matches the wish list gets its selected flag set rather
                        // than the favourite flag, using the same loop as the parent.
                        if (items.size() > 0) {
                              for (int i = 0; i < items.size(); i++) {
                                    if (items.get(i).getProductId().equalsIgnoreCase("" + childObject.getInt("product_id"))) {
                                         child.setSelected(true);
                                            break;
                                           } else
                                          child.setSelected(false);
                                       }
                                   }

                            childList.add(child);
                        }
                        try {
                            // The children are attached only after every one of them has been
                            // parsed.
                            item.setChildren(childList);
                        } catch (Exception e1)
                        {
                            e1.printStackTrace();
                        }

                    }
                    // The parent is appended whether or not it has children, so the list order
                    // follows the response order.
                    this.products.add(item);
                }
                // Runs only after the whole products array has been parsed; a failure part-way
                // through delivers nothing.
                deliverResult(responseBody);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

	@Override
	public ProductAdapter getResult() {
		return null;
	}


    public int getEndIndex()
    {
        return endIndex;
    }

    public String getFilterKey()
    {
        return filterKey;
    }

    public String getFilterValue()
    {
        return filterValue;
    }

    public String getSortField()
    {
        return sortField;
    }
    public String getSortDirection()
    {
        return sortDirection;
    }
    public String getBrands()
    {
        return brands;
    }
    public String getSearch()
    {
        return search;
    }

    public int getTotalCount()
    {
        return totalCount;
    }


}
