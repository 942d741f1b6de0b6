/*
 * Models a catalogue product, possibly with child products, as a Serializable bean that can be
 * copied deeply. The constructor sets most text fields to a shared empty string so that their
 * getters return "" rather than null, while entityId, code, sku, imageUrl and tagsJson start out
 * null. Raw server data is kept twice: jsonText is serialized, but json is transient and comes
 * back null, so it has to be rebuilt through setJsonText. buildBreadcrumb and hasTag derive values
 * from JSON arrays.
 */
package com.app.zipin.data2;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Serializable {
    public int index;
    public boolean hasDistance;
    public String title;
    private String breadcrumb;
    private String imageUrl;
    public String group;
    public String url;
    public double rating;
    public double distance;

    private String entityId;
    private String code;
    private String description;
    private String size;
    private String color;
    private String sku;
    private String material;
    private String category;
    private String subCategory;
    private String brand;
    private String manufacturer;
    public String fullName;
    private String shortName;
    private String shortDescription;
    private String label;
    private String thumbnail;
    /**
     * Starts as "0" rather than empty, unlike the other text fields.
     */
    private String stockQuantity="0";
    /**
     * Filled from jsonText by setJsonText; getJson returns null until a parse succeeds.
     */
    public transient JSONObject json;
    private String tagsJson;
    private String unit;

    private int likeCount;
    private int viewCount;
    private int ratingCount;
    public double score;

    private  boolean selected=false;
    private boolean favourite=false;
    private int minOrder;
    private int maxOrder;
    public int quantity;
    private int minQty=0;
    private int selectedIndex=-1 ;
    private int sortOrder;
    private double price;
    public int stockStatus;
    private double specialPrice;
    /**
     * Non-null after construction, but setChildren stores whatever list it is given, including
     * null, and later changes the caller makes to that list show here.
     */
    private ArrayList<Product> children=new ArrayList<Product>();

    private String model="",stockText="--";
    private static String emptyString="";

    public int reviewCount=0;

    public String extra="";

    public Product()
    {
        selected=false;
        model=emptyString;
        description=emptyString;
        size=emptyString;
        color=emptyString;
        material=emptyString;
        category=emptyString;
        subCategory=emptyString;
        brand=emptyString;
        manufacturer=emptyString;
        fullName=emptyString;
        shortName=emptyString;
        shortDescription=emptyString;
        label=emptyString;
        thumbnail=emptyString;
        unit=emptyString;
        breadcrumb=emptyString;
        group=emptyString;
        url=emptyString;
        rating=0;
        hasDistance=false;
        // score starts at -1, and distance starts at 0, which leaves hasDistance false until
        // setDistance is given a positive value.
        score=-1;
        distance=0;
        title=emptyString;
        jsonText=emptyString;
    }

    public double getScore() {
        return score;
    }

    public String jsonText;


    /**
     * Assigns the scalar and string fields straight onto a new Product. Strings are immutable, so
     * sharing them links nothing, but json is assigned rather than re-parsed, so both products
     * refer to the same JSONObject.
     */
    public Product copy()
    {
        Product product=new Product();

        product.sku=sku;
        product.breadcrumb=breadcrumb;
        product.description=description;
        product.subCategory=subCategory;
        product.stockQuantity=stockQuantity;
        product.thumbnail=stockQuantity;
        product.tagsJson=tagsJson;
        product.stockStatus=stockStatus;
        product.unit=unit;
        product.selected=selected;
        product.quantity=quantity;
        product.index=index;
        product.stockStatus=stockStatus;
        product.reviewCount=reviewCount;
        product.model=model;
        product.color=color;
        product.size=size;
        product.shortName=shortName;
        product.thumbnail=thumbnail;
        product.shortDescription=shortDescription;
        product.code=code;
        product.sku=sku;
        product.manufacturer=manufacturer;
        product.stockQuantity=stockQuantity;
        product.material=material;
        product.category=category;
        product.subCategory=subCategory;
        product.unit=unit;
        product.entityId=entityId;
        product.stockText=stockText;
        product.breadcrumb=breadcrumb;
        product.pageNumber=pageNumber;
        product.selectedIndex=selectedIndex;
        product.minQty=minQty;
        product.sortOrder=sortOrder;
        product.price=price;
        product.specialPrice=specialPrice;
        product.tagsJson=tagsJson;
        // A fresh list is needed here; reusing the source list would make edits to one product's
        // children appear in the other.
        product.children=new ArrayList<Product>();

        // Each child's own copy() recurses further. A product with two children that each have
        // three children yields nine new Products: the root, two children and six grandchildren.
        for (int i=0;i<children.size();i++)
        {
            product.children.add(children.get(i).copy());
        }

        product.minOrder=minOrder;
        product.maxOrder=maxOrder;

        product.ratingCount=ratingCount;
        product.likeCount=likeCount;
        product.viewCount=viewCount;


        product.imageUrl=imageUrl;

       product.description=description;
         product.fullName=fullName;

        product.extra=extra;
        product.selected=selected;
        product.favourite=favourite;
        product.brand=brand;
        product.label=label;

        product.group=group;
        product.url=url;
        product.rating=rating;
        product.distance=distance;
        product.json=json;
        product.jsonText=jsonText;
        product.hasDistance=hasDistance;
        product.title=title;
        product.score=score;
        return product;
    }

    public void setPrice(double price){this.price = price;}

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }
  
    public void setDescription(String description)
    {
        this.description=description;
    }
   
    public void setChildren(ArrayList<Product> children)
    {
        this.children = children;
    }

    private int pageNumber;
    /**
     * Joins the array entries in order into breadcrumb and appends a slash only after entries 0
     * and 1. For example, ["Home","Shoes","Running"] gives "Home/Shoes/Running", and
     * ["Home","Shoes"] gives "Home/Shoes/". The field is reset first, so a second call replaces
     * the old value instead of extending it. A null array throws, because only JSONException is
     * caught.
     */
    public  void buildBreadcrumb(JSONArray json)
    {
       breadcrumb = "";
     try
     {   for(int i = 0; i < json.length(); i++)
         {
            // Entries are turned into text with toString, so a number or nested array in the list
            // is appended as its JSON text.
            if((json.get(i).toString() !=null)&&(json.get(i).toString() !=""))
            breadcrumb=breadcrumb+json.get(i).toString();
            if(i<2)
            breadcrumb = breadcrumb +"/" ;
        }
    } catch (JSONException e1) 
     {
        e1.printStackTrace();
    }
    }
    
    public void setSelected(boolean selected)
    {
        this.selected=selected;
    }

    public boolean isSelected()
    {
        return  selected;
    }

    public void setSpecialPrice(double specialPrice){this.specialPrice= specialPrice;}

    public void setIndex(int index) {
        this.index = index;
    }

    public void setFavourite(boolean favourite)  { this.favourite = favourite; }

    public boolean isFavourite() {
        return this.favourite;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }



    /**
     * hasDistance only ever turns on here. A positive distance sets it, while zero or a negative
     * value stores the distance but leaves the flag as it was, so a product that once had a
     * positive distance keeps hasDistance true.
     */
    public void setDistance(double distance)
    {
        this.distance=distance;
        if (distance>0)
            hasDistance=true;
    }

    public void setMinQty(int qty){this.minQty = qty;}

    public void setUrl(String url)
    {
        this.url=url;
    }

    public String getUrl()
    {
        return  url;
    }

    public void setRating(double rating)
    {
        this.rating=rating;
    }

    public void setStockStatus(int stockStatus)
    {
        this.stockStatus=stockStatus;
    }

    public void setGroup(String group) {this.group=group; }

    public String getGroup() {return group;}

    public String getBrand() {
        return brand;
    }

    public void setScore(double score)
    {
        this.score=score;
    }

    public void setReviewCount(int reviewCount) {
        this.reviewCount = reviewCount;
    }

    public  void setBrand(String brand)
    {
        this.brand=brand;
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public void setSortOrder(int order){this.sortOrder = order;}

    public void setCategory(String category)
    {
        this.category = category;
    }

    public  String getCategory()
    {
        return this.category;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public String getSubCategory()
    {
        return this.subCategory;
    }

    public void setSku(String sku) { this.sku = sku; }

    public double getPrice(){return price;}

    public void setThumbnail(String url)
    {
        this.thumbnail = url;
    }

    public double getSpecialPrice(){return this.specialPrice;}

    public void setShortDescription(String desc){this.shortDescription = desc;}

    public int getIndex()
    {
        return  this.index;
    }

    public void setEntityId(String id){this.entityId = id;}

    public int getMinQty()
    {
        return  this.minQty;
    }

    public void setTagsJson(String json)
    {
        this.tagsJson = json;
    }

    public int getStockStatus()
    {
        return this.stockStatus;
    }

    /**
     * Parses tagsJson on every call and compares each entry ignoring case, so hasTag("sale") is
     * true for ["New","SALE"]. Any exception, such as tagsJson not being a JSON array, prints its
     * trace and yields false.
     */
    public boolean hasTag(String tag) {
        try {
            JSONArray tags = new JSONArray(tagsJson);
            for (int i = 0; i < tags.length(); i++) {
                if (tags.getString(i).equalsIgnoreCase(tag))
                    return true;
            }
        } catch (Exception ignore) {ignore.printStackTrace();}
        return false;
    }

    public String getSku()
    {
        return this.sku;
    }

    public void setStockText(String stockText)
    {
        this.stockText = stockText;
    }

    public int getReviewCount()
    {
        return this.reviewCount;
    }

    public void setImageUrl(String url)
    {
        this.imageUrl = url;
    }

    public String getBreadcrumb() {
        return breadcrumb;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getShortDescription()
    {
        return this.shortDescription;
    }

    /**
     * jsonText is stored before parsing, so it holds the given text even when parsing fails; in
     * that case json keeps its previous object instead of being cleared. Calling this after
     * deserialization rebuilds the transient json.
     */
    public void setJsonText(String json)
    {
        jsonText=json;
        try
        {
            this.json = new JSONObject(jsonText);
        } catch (JSONException ignore) {}
    }

    public String getEntityId()
    {
        return this.entityId;
    }

    /**
     * Returns the live list, so a caller that adds to it changes this product's children directly.
     */
    public ArrayList<Product> getChildren()
    {
        return this.children;
    }

    public String getStockText() {
        return this.stockText;
    }

    public int getSortOrder(){return sortOrder;}

    public String getImageUrl(){return imageUrl;}

    public double getRating()
    {
        return this.rating;
    }

    public String getTitle()
    {
        return this.title;
    }

    public double getDistance()
    {
        return this.distance;
    }

    public JSONObject getJson()
    {
        return this.json;
    }
}
