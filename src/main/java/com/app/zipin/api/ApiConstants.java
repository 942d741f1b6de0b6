/*
 * Groups, as string constants, names in two forms: dotted module.action names such as
 * catalog_product.info and cart.create, and names with a restapi prefix such as restapi.cartInfo.
 * It also holds a few plain keys such as login, mobile, call and password_hash. The fields are
 * final instance fields, not static ones, so code reads them through an instance of a concrete
 * subclass.
 */
package com.app.zipin.api;

/**
 * Abstract and package-private, so these constants are reachable only inside com.app.zipin.api,
 * through an instance of a subclass. Because the fields are not static, every subclass instance
 * carries its own copy of each string.
 */
abstract class ApiConstants {

    final String loginMethod = "login";

    final String mobileMethod = "mobile";

    final String secretKey = "YOUR_API_PASSWORD";

    final String callMethod = "call";

    final String catalogCategoryTree = "catalog_category.tree";

    final String catalogProductInfo = "catalog_product.info";

    final String catalogProductMediaList = "catalog_product_attribute_media.list";

    final String customerList = "customer.list";

    final String cartCreate = "cart.create";

    final String customerAddressInfo = "customer_address.info";

    final String customerAddressUpdate = "customer_address.update";

    final String deleteCustomerAddress = "restapi.deleteCustomerAddress";

    final String updateCustomerAddress = "restapi.updateCustomerAddress";

    final String createCustomerAddress = "restapi.createCustomerAddress";

    final String customerCreate = "customer.create";

    final String addProductsToWishlist = "restapi.addProductsToWishlist";

    final String popularProductsList = "restapi.popularProductsList";

    final String productList =  "restapi.productList";

    final String changeOrderState = "restapi.changeOrderState";

    final String getSearchTerms = "restapi.getSearchTerms";

    final String authorize = "restapi.authorize";

    final String categoryTree = "restapi.categoryTree";

    final String forgotPassword = "restapi.forgotPassword";

    final String getUserData = "restapi.getUserData";

    final String getCities =    "restapi.getCities";

    final String addProductToCart = "restapi.addProductToCart";

    final String deleteProductFromCart = "restapi.deleteProductFromCart";

    final String homePage = "restapi.homePage";

    final String getFeedbackSurvey = "restapi.getFeedbackSurvey";

    final String updateFeedbackResponse = "restapi.updateFeedbackResponse";

    final String staticPages = "restapi.staticPages";

    final String slotsInfo = "restapi.slotsInfo";

    final String createOrderNew = "restapi.createOrderNew";

    /**
     * Holds the same string as changeOrderState, so either field yields the same name wherever it
     * is read.
     */
    final String changeOrderStateAlt = "restapi.changeOrderState";

    final String topSearchTerms = "restapi.topSearchTerms";

    /**
     * Holds the same string as authorize, so the two fields are interchangeable.
     */
    final String authorizeSession = "restapi.authorize";

    final String productCount =     "restapi.productCount";

    final String cartInfo =      "restapi.cartInfo";

    final String cartProductAdd =      "cart_product.add";

    final String cartProductList =      "cart_product.list";

    final String customWishlist = "restapi.customWishlist";

    final String getAllCustomerWishlists = "restapi.getAllCustomerWishlists";

    /**
     * Holds the same string as addProductsToWishlist, so the two fields are interchangeable.
     */
    final String addProductsToWishlistAlt = "restapi.addProductsToWishlist";

    final String removeProductsFromWishlist = "restapi.removeProductsFromWishlist";

    final String removeCustomWishlist = "restapi.removeCustomWishlist";

    final String changePassword =      "restapi.changePassword";

    final String getAllCustomerNotifications =      "restapi.getAllCustomerNotifications";

    final String applyCoupon =      "restapi.applyCoupon";

    final String getActivePaymentMethods =      "restapi.getActivPaymentMethods";

    final String mobileSettings =      "restapi.mobileSettings";

    final String getAllCustomerCoupons =      "restapi.getAllCustomerCoupons";

    final String applyCancelWallet =      "restapi.applyCancelWallet";

    final String banners =      "restapi.banners";

    final String editWishlist =      "restapi.editWishlist";

    final String updateDeviceToken =      "restapi.updateDeviceToken";

    /**
     * Unlike most entries above, this value has neither a module prefix nor the restapi prefix.
     */
    final String passwordHash = "password_hash";

    final String apiKey =       "YOUR_API_KEY";

}
