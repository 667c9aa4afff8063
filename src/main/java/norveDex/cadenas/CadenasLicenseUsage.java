/*
 * Holds one row of the CADENAS usage table as a mutable bean. Its field and accessor names mirror
 * the column names, so a BeanPropertyRowMapper can populate it by name. The inquiry reads the ID,
 * event name, timestamp, computer, user, pool, product and the LCNT and LUSD counters. The
 * remaining counters and date parts are carried along and appear in toJson output. Every field
 * keeps its Java default, null or 0, until a setter fills it.
 */
package norveDex.cadenas;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a single license usage record from the Cadenas license server database.
 * 
 * <p><b>Condensed structure of the table "usage" of the database containing license usage information:</b>
 * 
 * <ul>
 * <li>ID - Primary key</li>
 * <li>EVNME - Type of the logged event(LicenseFree, LicenseGrant)</li>
 * <li>CTME - Timestamp(ISO format) </li>
 * <li>CNME - Name of the computer</li>
 * <li>CUSR - Name of the user</li>
 * <li>LCNT - License count</li>
 * <li>LMAXUSD - Maximum number of licenses in use from this pool</li>
 * <li>LRESVD - Number of reserved product licenses</li>
 * <li>LRESUSD - Number of reserved product licenses in use</li>
 * <li>ALLOC - Number of allocation requests</li>
 * <li>FREE - Number of call frees</li>
 * <li>REJECT - Number of call rejects</li>
 * <li>LID - License pool string</li>
 * <li>LPROD - Product String</li>
 * <li>CDAY - Current day</li>
 * <li>CHOUR - Current hour</li>
 * <li>CMONTH - Current month</li>
 * <li>CYEAR - Current year</li>
 * <li>CMINUTE - Current minute</li>
 * <li>CSECOND - Current second</li>
 * </ul>
 * 
 * <p>
 * Provides getters, setters, and JSON serialization for all usage record fields.
 */
public class CadenasLicenseUsage {
    
    private static final Logger logger = LoggerFactory.getLogger(CadenasLicenseUsage.class);
    
    /**
     * Compared against the stored last processed ID; records at or below it are not applied again.
     */
    private int ID;
    /**
     * Only the values LicenseGrant and LicenseFree are acted on, as check-out and check-in
     * respectively.
     */
    private String EVNME; 
    /**
     * Parsed with the pattern yyyy-MM-dd'T'HH:mm:ss; a null or malformed value becomes the current
     * time.
     */
    private String CTME; 
    /**
     * Together with CUSR and the pool key, this computer name identifies one session.
     */
    private String CNME; 
    private String CUSR; 
    /**
     * Becomes the total license count of the pool's feature.
     */
    private int LCNT; 
    private int LMAXUSD; 
    private int LRESVD; 
    private int LRESUSD; 
    private int ALLOC; 
    private int FREE;
    private int REJECT; 
    /**
     * Part of the pool key, and also the lookup key for the last product seen for this pool.
     */
    private String LID; 
    /**
     * May be blank in check-in rows. Such rows never create feature metadata and get their product
     * from the last non-blank value seen for the same LID.
     */
    private String LPROD; 
    private int CDAY; 
    private int CHOUR; 
    private int CMONTH; 
    private int CYEAR; 
    private int CMINUTE; 
    private int CSECOND; 
    /**
     * Read as the feature's in-use counter. The reported value is later replaced by the number of
     * tracked sessions.
     */
    private int LUSD; 

    
    // Getters and setters
    public int getID() {
        return ID;
    }
    
    /**
     * Setter names must keep matching the column names, since the row mapper finds fields through
     * them.
     */
    public void setID(int ID) {
        this.ID = ID;
    }
    
    public String getEVNME() {
        return EVNME;
    }
    
    public void setEVNME(String EVNME) {
        this.EVNME = EVNME;
    }
    
    public String getCTME() {
        return CTME;
    }
    
    public void setCTME(String CTME) {
        this.CTME = CTME;
    }
    
    public String getCNME() {
        return CNME;
    }
    
    public void setCNME(String CNME) {
        this.CNME = CNME;
    }
    
    public String getCUSR() {
        return CUSR;
    }
    
    public void setCUSR(String CUSR) {
        this.CUSR = CUSR;
    }
    
    public int getLCNT() {
        return LCNT;
    }
    
    public void setLCNT(int LCNT) {
        this.LCNT = LCNT;
    }
    
    public int getLMAXUSD() {
        return LMAXUSD;
    }
    
    public void setLMAXUSD(int LMAXUSD) {
        this.LMAXUSD = LMAXUSD;
    }
    
    public int getLRESVD() {
        return LRESVD;
    }
    
    public void setLRESVD(int LRESVD) {
        this.LRESVD = LRESVD;
    }
    
    public int getLRESUSD() {
        return LRESUSD;
    }
    
    public void setLRESUSD(int LRESUSD) {
        this.LRESUSD = LRESUSD;
    }
    
    public int getALLOC() {
        return ALLOC;
    }
    
    public void setALLOC(int ALLOC) {
        this.ALLOC = ALLOC;
    }
    
    public int getFREE() {
        return FREE;
    }
    
    public void setFREE(int FREE) {
        this.FREE = FREE;
    }
    
    public int getREJECT() {
        return REJECT;
    }
    
    public void setREJECT(int REJECT) {
        this.REJECT = REJECT;
    }
    
    public String getLID() {
        return LID;
    }
    
    public void setLID(String LID) {
        this.LID = LID;
    }
    
    public String getLPROD() {
        return LPROD;
    }
    
    public void setLPROD(String LPROD) {
        this.LPROD = LPROD;
    }
    
    public int getCDAY() {
        return CDAY;
    }
    
    public void setCDAY(int CDAY) {
        this.CDAY = CDAY;
    }
    
    public int getCHOUR() {
        return CHOUR;
    }
    
    public void setCHOUR(int CHOUR) {
        this.CHOUR = CHOUR;
    }
    
    public int getCMONTH() {
        return CMONTH;
    }
    
    public void setCMONTH(int CMONTH) {
        this.CMONTH = CMONTH;
    }
    
    public int getCYEAR() {
        return CYEAR;
    }
    
    public void setCYEAR(int CYEAR) {
        this.CYEAR = CYEAR;
    }
    
    public int getCMINUTE() {
        return CMINUTE;
    }
    
    public void setCMINUTE(int CMINUTE) {
        this.CMINUTE = CMINUTE;
    }
    
    public int getCSECOND() {
        return CSECOND;
    }
    
    public void setCSECOND(int CSECOND) {
        this.CSECOND = CSECOND;
    }
    
    public int getLUSD() {
        return LUSD;
    }
    
    public void setLUSD(int LUSD) {
        this.LUSD = LUSD;
    }
    
    /**
     * Converts this license usage record to a JSON string.
     * 
     * @return JSON representation, or empty JSON object "{}" if serialization fails
     */
    public String toJson() {
        // A new ObjectMapper is created per call. Serialization goes through the public getters,
        // so every mapped field is included.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            logger.error("Failed to serialize CadenasLicenseUsage to JSON. ID: {}, Event: {}", 
                      this.ID, this.EVNME, e);
            // The failure is logged with ID and event name, and callers get an empty object
            // instead of an exception.
            return "{}";
        }
    }
}
