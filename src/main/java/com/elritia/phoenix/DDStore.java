/*
 * Tracks the setup state of an in-app store as a bit set, and holds the product table that
 * platform subclasses fill in. Subclasses do the billing setup, product queries, buying and
 * restoring. They report progress through applyStateFlag and removeStateFlag, which call setupIAB
 * or queryAllProducts once the right flags are present. doValidatePurchase and doPurchaseError
 * push purchase results onto concurrent queues, and each update call forwards at most one of each
 * to native code. update also runs the retry that is scheduled after the store is marked
 * unreachable.
 */
package com.elritia.phoenix;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class DDStore {
	
    /**
     * One entry of the product table. m_productID holds the ID after convertProductID;
     * setupProducts starts the price fields at null and -1 and leaves them for subclasses to set.
     */
    protected class Product {
        public String   m_productID;
        public String   m_price;
        public String   m_currencyCode;
        public int      m_currencyMicros;
    }
    

    
    protected Product[] m_products = null;           //TODO: there is an assumption here that products will be contigious from 0, that they won't will cause crashes when indexing the array
    

    protected static final boolean  DEBUG                           = false;
    
    /**
     * State values are single bits OR-ed together in m_state, so 7 means billing initialised,
     * products listed and prices retrieved, with the unreachable bit clear.
     */
    protected static final int      STORE_UNINITIALISED             = 0;
    protected static final int      STORE_IAB_INITIALISED           = 1;            //Overall set-up is done, billing can be snabled
    protected static final int      STORE_PRODUCTS_LISTED           = 2;            //Listing can be used
    protected static final int      STORE_PRODUCT_PRICES_RETRIEVED  = 4;            //Products can be sold

    /**
     * Milliseconds, since it is added to System.currentTimeMillis to schedule retrySetup.
     */
    private static final long       STORE_RETRY_DELAY               = 10000;
    protected static final int      STORE_UNREACHABLE               = 8;            //We cannot contact the store
    
    /**
     * Bit set built from the STORE_ flags, changed only through applyStateFlag and
     * removeStateFlag.
     */
    private int                     m_state         = STORE_UNINITIALISED;
    /**
     * Absolute time in milliseconds at which update calls retrySetup; 0 means no retry is pending.
     */
    private long                    m_retryTime     = 0;
    private int                     m_gameID        = 0;
    
    /**
     * Number of minor-unit digits for each ISO 4217 currency code, read by
     * convertMicrosToLeastSignificant.
     */
    private static final Map<String, Integer> ISO_CURRENCY_DECIMAL_COUNTS;
    static {
        Map<String, Integer> tmpMap = new HashMap<String, Integer>();
        tmpMap.put("CLF", 4);
        tmpMap.put("BHD", 3);
        tmpMap.put("IQD", 3);
        tmpMap.put("JOD", 3);
        tmpMap.put("KWD", 3);
        tmpMap.put("LYD", 3);
        tmpMap.put("OMR", 3);
        tmpMap.put("TND", 3);
        tmpMap.put("AED", 2);
        tmpMap.put("AFN", 2);
        tmpMap.put("ALL", 2);
        tmpMap.put("AMD", 2);
        tmpMap.put("ANG", 2);
        tmpMap.put("AOA", 2);
        tmpMap.put("ARS", 2);
        tmpMap.put("AUD", 2);
        tmpMap.put("AWG", 2);
        tmpMap.put("AZN", 2);
        tmpMap.put("BAM", 2);
        tmpMap.put("BBD", 2);
        tmpMap.put("BDT", 2);
        tmpMap.put("BGN", 2);
        tmpMap.put("BMD", 2);
        tmpMap.put("BND", 2);
        tmpMap.put("BOB", 2);
        tmpMap.put("BOV", 2);
        tmpMap.put("BRL", 2);
        tmpMap.put("BSD", 2);
        tmpMap.put("BTN", 2);
        tmpMap.put("BWP", 2);
        tmpMap.put("BZD", 2);
        tmpMap.put("CAD", 2);
        tmpMap.put("CDF", 2);
        tmpMap.put("CHE", 2);
        tmpMap.put("CHF", 2);
        tmpMap.put("CHW", 2);
        tmpMap.put("CNY", 2);
        tmpMap.put("COP", 2);
        tmpMap.put("COU", 2);
        tmpMap.put("CRC", 2);
        tmpMap.put("CUC", 2);
        tmpMap.put("CUP", 2);
        tmpMap.put("CZK", 2);
        tmpMap.put("DKK", 2);
        tmpMap.put("DOP", 2);
        tmpMap.put("DZD", 2);
        tmpMap.put("EGP", 2);
        tmpMap.put("ERN", 2);
        tmpMap.put("ETB", 2);
        tmpMap.put("EUR", 2);
        tmpMap.put("FJD", 2);
        tmpMap.put("FKP", 2);
        tmpMap.put("GBP", 2);
        tmpMap.put("GEL", 2);
        tmpMap.put("GHS", 2);
        tmpMap.put("GIP", 2);
        tmpMap.put("GMD", 2);
        tmpMap.put("GTQ", 2);
        tmpMap.put("GYD", 2);
        tmpMap.put("HKD", 2);
        tmpMap.put("HNL", 2);
        tmpMap.put("HRK", 2);
        tmpMap.put("HTG", 2);
        tmpMap.put("HUF", 2);
        tmpMap.put("IDR", 2);
        tmpMap.put("ILS", 2);
        tmpMap.put("INR", 2);
        tmpMap.put("IRR", 2);
        tmpMap.put("JMD", 2);
        tmpMap.put("KES", 2);
        tmpMap.put("KGS", 2);
        tmpMap.put("KHR", 2);
        tmpMap.put("KPW", 2);
        tmpMap.put("KYD", 2);
        tmpMap.put("KZT", 2);
        tmpMap.put("LAK", 2);
        tmpMap.put("LBP", 2);
        tmpMap.put("LKR", 2);
        tmpMap.put("LRD", 2);
        tmpMap.put("LSL", 2);
        tmpMap.put("MAD", 2);
        tmpMap.put("MDL", 2);
        tmpMap.put("MKD", 2);
        tmpMap.put("MMK", 2);
        tmpMap.put("MNT", 2);
        tmpMap.put("MOP", 2);
        tmpMap.put("MUR", 2);
        tmpMap.put("MVR", 2);
        tmpMap.put("MWK", 2);
        tmpMap.put("MXN", 2);
        tmpMap.put("MXV", 2);
        tmpMap.put("MYR", 2);
        tmpMap.put("MZN", 2);
        tmpMap.put("NAD", 2);
        tmpMap.put("NGN", 2);
        tmpMap.put("NIO", 2);
        tmpMap.put("NOK", 2);
        tmpMap.put("NPR", 2);
        tmpMap.put("NZD", 2);
        tmpMap.put("PAB", 2);
        tmpMap.put("PEN", 2);
        tmpMap.put("PGK", 2);
        tmpMap.put("PHP", 2);
        tmpMap.put("PKR", 2);
        tmpMap.put("PLN", 2);
        tmpMap.put("QAR", 2);
        tmpMap.put("RON", 2);
        tmpMap.put("RSD", 2);
        tmpMap.put("RUB", 2);
        tmpMap.put("SAR", 2);
        tmpMap.put("SBD", 2);
        tmpMap.put("SCR", 2);
        tmpMap.put("SDG", 2);
        tmpMap.put("SEK", 2);
        tmpMap.put("SGD", 2);
        tmpMap.put("SHP", 2);
        tmpMap.put("SLL", 2);
        tmpMap.put("SOS", 2);
        tmpMap.put("SRD", 2);
        tmpMap.put("SSP", 2);
        tmpMap.put("STD", 2);
        tmpMap.put("SYP", 2);
        tmpMap.put("SZL", 2);
        tmpMap.put("THB", 2);
        tmpMap.put("TJS", 2);
        tmpMap.put("TMT", 2);
        tmpMap.put("TOP", 2);
        tmpMap.put("TRY", 2);
        tmpMap.put("TTD", 2);
        tmpMap.put("TWD", 2);
        tmpMap.put("TZS", 2);
        tmpMap.put("UAH", 2);
        tmpMap.put("USD", 2);
        tmpMap.put("USN", 2);
        tmpMap.put("USS", 2);
        tmpMap.put("UYU", 2);
        tmpMap.put("UZS", 2);
        tmpMap.put("VEF", 2);
        tmpMap.put("WST", 2);
        tmpMap.put("XCD", 2);
        tmpMap.put("YER", 2);
        tmpMap.put("ZAR", 2);
        tmpMap.put("ZMW", 2);
        tmpMap.put("MGA", 1);
        tmpMap.put("MRO", 1);
        tmpMap.put("BIF", 0);
        tmpMap.put("BYR", 0);
        tmpMap.put("CLP", 0);
        tmpMap.put("CVE", 0);
        tmpMap.put("DJF", 0);
        tmpMap.put("GNF", 0);
        tmpMap.put("ISK", 0);
        tmpMap.put("JPY", 0);
        tmpMap.put("KMF", 0);
        tmpMap.put("KRW", 0);
        tmpMap.put("PYG", 0);
        tmpMap.put("RWF", 0);
        tmpMap.put("UGX", 0);
        tmpMap.put("UYI", 0);
        tmpMap.put("VND", 0);
        tmpMap.put("VUV", 0);
        tmpMap.put("XAF", 0);
        tmpMap.put("XOF", 0);
        tmpMap.put("XPF", 0);
        ISO_CURRENCY_DECIMAL_COUNTS = Collections.unmodifiableMap(tmpMap);
    }

    protected static void logMsg(String message)
    {
    }
    
    /**
     * Snapshot of one purchase to validate, built by doValidatePurchase and passed field by field
     * to nativeValidatePurchase in update.
     */
    private class ValidateRequest {
        public String   userID;
        public String   productID;
        public String   transationID;
        public String   payload;
        public String   token;
        public String   currency;
        public int      currencyMicros;
        public boolean  restore;
    }
    
    /**
     * Snapshot of one purchase failure, built by doPurchaseError and passed to nativePurchaseError
     * in update.
     */
    private class ErrorRequest {
        public String productID;
        public int    errorCode;
    }
    
    /**
     * Concurrent queues let doValidatePurchase and doPurchaseError add entries from another thread
     * while update removes them on its own thread.
     */
    private ConcurrentLinkedQueue<ValidateRequest>  m_validateRequestQueue  = new ConcurrentLinkedQueue<ValidateRequest>();
    private ConcurrentLinkedQueue<ErrorRequest>     m_errorRequestQueue     = new ConcurrentLinkedQueue<ErrorRequest>();
    
    /**
     * Implemented in native code through JNI. update passes userID as GID, transationID as
     * orderID, payload as receipt, token as signature and currency as store.
     */
    private native void nativeValidatePurchase(String GID, String productID, String orderID, String receipt, String signature, String store, int value, boolean restore);
    private native void nativePurchaseError(String productID, int errorCode);
    
    protected native void nativeInit();
    protected native void nativeEnableIAP(boolean isEnabled);
    
    /**
     * Divides micros (millionths of a major unit) by 10^(6 - decimals) to get the currency's
     * smallest unit. USD has 2 decimals, giving divisor 10000, so 1990000 micros becomes 199; JPY
     * has 0, giving divisor 1000000, so 120000000 becomes 120. Integer division drops any
     * remainder.
     */
    public static int convertMicrosToLeastSignificant(String currencyCode, long currencyMicros)
    {
        Integer currencySignificand = ISO_CURRENCY_DECIMAL_COUNTS.get(currencyCode);
        int result;
        
        if (currencySignificand != null) {
            int divisor = (int)(Math.pow(10.0, 6 - currencySignificand));
            result = (int)(currencyMicros / divisor);
        } else {
            // A code missing from the table returns the micros unchanged, cast to int, which keeps
            // only the low 32 bits of larger values.
            result = (int)currencyMicros;
        }
        
        return result;
    }
    
    protected DDStore()
    {
        logMsg("DDStore.<init>()");
    }
    
	/**
	 * Runs the subclass's setupIAB before nativeInit.
	 */
	protected void setup()
	{
	    logMsg("DDStore.setup()");
	    
	    setupIAB();
		nativeInit();
	}
	
	/**
	 * Subclass hooks. removeStateFlag runs setupIAB again whenever the billing bit is cleared, the
	 * flag methods start queryAllProducts, and buy and consume take an index into m_products.
	 */
	abstract protected void    setupIAB();
	abstract public    void    buy(int index);
	abstract public    void    consume(int index);
	abstract protected void    queryAllProducts();
	abstract protected void    restore();
	
	/**
	 * Meant to be called repeatedly; each call forwards at most one validation and one error, so a
	 * backlog drains one entry per call.
	 */
	public void update()
	{
	    // Note: rough logic about the order of events is that we should not attempt to do something
	    // if something it depends on is going to update it first.
	    if (m_retryTime != 0 && System.currentTimeMillis() >= m_retryTime) {
	        retrySetup();
	    } else {
    	    if (!m_validateRequestQueue.isEmpty()) {
    	        final ValidateRequest request = m_validateRequestQueue.remove();
    	        nativeValidatePurchase(request.userID, request.productID, request.transationID, request.payload, request.token, request.currency, request.currencyMicros, request.restore);
    	    }
    	    
    	    if (!m_errorRequestQueue.isEmpty()) {
    	        final ErrorRequest request = m_errorRequestQueue.remove();
    	        nativePurchaseError(request.productID, request.errorCode);
    	    }
    	}
	}
	
	public Product getProduct(int index)
	{
	    // Returns null when there is no table, when the index is outside 0..length-1 (including
	    // the -1 from getProductIndex), or when the slot is empty.
	    return (m_products != null && index >= 0 && index < m_products.length && m_products[index] != null) ? m_products[index] : null;
	}
	
	public Product getProduct(String productID)
	{
	    // An unknown ID gives index -1, which getProduct(int) turns into null.
	    return getProduct(getProductIndex(productID));
	}
	
	public String getProductID(int index)
	{
	    final Product product = getProduct(index);
	    return (product != null) ? product.m_productID : null;
	}
	
	/**
	 * Linear scan that returns the first match, or -1. It reads m_products.length directly, so it
	 * expects setupProducts to have run. It compares against the converted IDs, so callers must
	 * pass the platform form of the ID.
	 */
	public int getProductIndex(String productID)
	{
	    for(int i=0; i<m_products.length; i++)
        {
            if(m_products[i].m_productID.equals(productID))
            {
                return i;
            }
        }
	    
	    return -1;
	}
	
	public String getProductPrice(int index)
	{
	    final Product product = getProduct(index);
        return (product != null) ? product.m_price : null;
	}
	
	public String getProductPrice(String productID)
	{
	    return getProductPrice(getProductIndex(productID));
	}
	
	/**
	 * Replaces any earlier table with one entry per input ID, in the same order, so the indices
	 * used by buy, consume and getProduct follow the caller's array.
	 */
	public void setupProducts(int gameID, String[] productIDs) 
	{
		logMsg("DDStore.setupProducts("+gameID+", [])");
		m_gameID = gameID;
		
		// convert the developer's actualy productID into the fully namespaced ID required by the platform
	    m_products = new Product[productIDs.length];
	    for(int i=0; i<m_products.length; i++)
	    {
	    	m_products[i] = new Product();
	        m_products[i].m_productID       = convertProductID(productIDs[i]);
	        m_products[i].m_price           = null;
	        m_products[i].m_currencyCode    = null;
	        m_products[i].m_currencyMicros  = -1;
	        
	        logMsg("["+i+"] = "+productIDs[i]);
        }
        
        // If billing was already initialised, setting the listed bit makes the state exactly 3,
        // which starts queryAllProducts here.
        applyStateFlag(STORE_PRODUCTS_LISTED);
	}
	
	/**
	 * Called from update when m_retryTime is due. If DCCore's reachability check passes, it clears
	 * the timer and the unreachable bit, which may re-query products. Otherwise it pushes the next
	 * attempt STORE_RETRY_DELAY later.
	 */
	protected void retrySetup()
	{
	    logMsg("retrySetup()");
	    if (DCCore.getInstance().getDCReachability().isReachable()) {
	        m_retryTime = 0;
	        removeStateFlag(STORE_UNREACHABLE);
	    } else {
	        m_retryTime = System.currentTimeMillis() + STORE_RETRY_DELAY;
	    }
	}
	
	protected String convertProductID(String productID)
	{
	    //We here just return the value of productID intact. Subclasses may override this method to transform the productID according to the needs of the specific platform
	    return productID;
	}
	
	protected boolean canPurchase()
	{
	    // Masks out the prices bit and needs the rest to equal exactly 3. States 3 and 7 give
	    // true; 11 (unreachable set) or 2 give false.
	    return (m_state & ~STORE_PRODUCT_PRICES_RETRIEVED) == 3;
	}
	
	protected boolean isSetupComplete()
	{
	    // Only 7 passes: all three setup bits set and the unreachable bit clear.
	    return m_state == 7;
	}
	
	protected void applyStateFlag(int flag)
	{
	    logMsg("DDStore.applyStateFlag("+flag+")");
    	// Does nothing if every bit of flag is already set, so repeated calls do not re-enable IAP
    	// or reschedule the retry.
    	if ((m_state & flag) != flag) {
    	    switch (flag) {
                case STORE_IAB_INITIALISED: {
                    nativeEnableIAP(true);
                    break;
                }
                // Marking the store unreachable disables IAP and arms the timer that update
                // checks.
                case STORE_UNREACHABLE: {
                    nativeEnableIAP(false);
                    m_retryTime = System.currentTimeMillis() + STORE_RETRY_DELAY;
                    break;
                }
    	    }
    	    
    	    m_state |= flag;
	        
    	    //See if all init from store side has been done. If so do the product listing
    	    if (m_state == (STORE_IAB_INITIALISED | STORE_PRODUCTS_LISTED)) {
    	        queryAllProducts();
    	    }
        }
	}
	
	protected void removeStateFlag(int flag)
	{
	    logMsg("DDStore.removeStateFlag("+flag+")");
    	// Acts only if at least one bit of flag is currently set.
    	if ((m_state & flag) != 0) {
    	    switch (flag) {
    	        case STORE_IAB_INITIALISED: {
    	            nativeEnableIAP(false);
    	            break;
    	        }
    	    }
    	    
    	    m_state &= ~flag;
    	    
    	    //Helps with recovery if we ever need it
    	    if ((m_state & STORE_IAB_INITIALISED) == 0) {
                setupIAB();
            } else if ((m_state & (STORE_PRODUCTS_LISTED | STORE_PRODUCT_PRICES_RETRIEVED)) == STORE_PRODUCTS_LISTED) {
    	        queryAllProducts();
    	    }
        }
	}
	
	/**
	 * Only queues the request, so native validation happens later in update on its thread. The
	 * store argument goes into the currency field and value into currencyMicros.
	 */
	protected void doValidatePurchase(String userID, String productID, String orderID, String receipt, String signature, String store, int value, boolean restore)
	{
	    final ValidateRequest request = new ValidateRequest();
	    request.userID          = userID;
	    request.productID       = productID;
	    request.transationID    = orderID;
	    request.payload         = receipt;
	    request.token           = signature;
	    request.currency        = store;
	    request.currencyMicros  = value;
	    request.restore         = restore;
	    
	    m_validateRequestQueue.add(request);
	}
	
	/**
	 * Queued the same way, and forwarded by update to nativePurchaseError.
	 */
	protected void doPurchaseError(String productID, int errorCode)
	{
	    final ErrorRequest request = new ErrorRequest();
	    request.productID   = productID;
	    request.errorCode   = errorCode;
	    
	    m_errorRequestQueue.add(request);
	}
}
