/*
 * Gathers the person, vehicle, voucher and payment details of one record as a flat set of String
 * fields with getter and setter pairs. The fields carry no access modifier, so classes in the same
 * package can read or write them directly and skip the accessors. No constructor is declared, so
 * the implicit no-arg one leaves every field null until a setter or a direct write fills it.
 * Nothing here validates or converts any value.
 */
package com.valnovik.entity;

public class DSR {

    /**
     * The first group has no naming prefix; count is text too, so a caller adding up counts must
     * parse it and cope with null or non-numeric values.
     */
    String id;
    String enrollname;
    String count;
    String name;
    String serialnumber;
    String pimage;

    /**
     * From here the names carry a one-letter prefix (s, i, b, d), but every field is still a
     * String; iRequestId or iCityId holds text, not an int, so comparing two ids needs equals, and
     * ordering them as strings puts "10" before "9".
     */
    String fname;
    String lname;
    String sMobileNumber;
    String sDeviceMobileNumber;
    String iRequestId;
    /**
     * Voucher value and price are two separate texts; nothing here relates them, so any margin
     * between them must be computed by parsing both.
     */
    String iVoucherValue;
    String iVoucherPrice;
    String remarks;
    String sBusinessAddress;
    /**
     * A b-prefixed field such as this one or bPrefForNonACTrip is a String flag whose meaning
     * depends on the exact text stored; Boolean.parseBoolean, for instance, turns "1" into false,
     * since it accepts only "true" in any case.
     */
    String bIsACVehicle;
    String iSeatingCapability;
    String bPrefForNonACTrip;
    String sVehicleModel;
    String sVehicleType;
    String sEntityRegistrationAddress;
    /**
     * The creation timestamp is kept as text in whatever format the source supplied; sorting
     * records by it sorts strings, which matches time order only for fixed-width, year-first
     * formats.
     */
    String dCreatedDateTime;
    /**
     * The three image fields hold String values, not decoded images, so loading or showing an
     * image is left to the caller.
     */
    String sNumberPlateImage;
    String sVehicleImage;
    String sDrivingLicenseImage;
    String iVehicleModelId;
    String iVehicleTypeId;
    String iCityId;
    String sVehicleRegistrationNumber;
    String sZipcode;
    /**
     * The payment fields at the end hold mode, type, time and two amounts as text; amt_recharge
     * and amt_collected are independent, and no field records their difference.
     */
    String payment_mode;
    String payment_type;
    String time_payment;
    String amt_recharge;
    String amt_collected;

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getPayment_mode() {
        return payment_mode;
    }

    public void setPayment_mode(String payment_mode) {
        this.payment_mode = payment_mode;
    }

    public String getPayment_type() {
        return payment_type;
    }

    public void setPayment_type(String payment_type) {
        this.payment_type = payment_type;
    }

    public String getTime_payment() {
        return time_payment;
    }

    public void setTime_payment(String time_payment) {
        this.time_payment = time_payment;
    }

    public String getAmt_recharge() {
        return amt_recharge;
    }

    public void setAmt_recharge(String amt_recharge) {
        this.amt_recharge = amt_recharge;
    }

    public String getAmt_collected() {
        return amt_collected;
    }

    public void setAmt_collected(String amt_collected) {
        this.amt_collected = amt_collected;
    }

    /**
     * Accessor names keep the lowercase prefix letter, as in getiVoucherValue, so callers must
     * match that exact casing; getIVoucherValue would not compile.
     */
    public String getiVoucherValue() {
        return iVoucherValue;
    }

    public void setiVoucherValue(String iVoucherValue) {
        this.iVoucherValue = iVoucherValue;
    }

    public String getiVoucherPrice() {
        return iVoucherPrice;
    }

    public void setiVoucherPrice(String iVoucherPrice) {
        this.iVoucherPrice = iVoucherPrice;
    }

    public String getsZipcode() {
        return sZipcode;
    }

    public void setsZipcode(String sZipcode) {
        this.sZipcode = sZipcode;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getLname() {
        return lname;
    }

    public void setLname(String lname) {
        this.lname = lname;
    }

    public String getiCityId() {
        return iCityId;
    }

    public void setiCityId(String iCityId) {
        this.iCityId = iCityId;
    }

    public String getiVehicleTypeId() {
        return iVehicleTypeId;
    }

    public void setiVehicleTypeId(String iVehicleTypeId) {
        this.iVehicleTypeId = iVehicleTypeId;
    }

    public String getiVehicleModelId() {
        return iVehicleModelId;
    }

    public void setiVehicleModelId(String iVehicleModelId) {
        this.iVehicleModelId = iVehicleModelId;
    }

    public String getsDrivingLicenseImage() {
        return sDrivingLicenseImage;
    }

    public void setsDrivingLicenseImage(String sDrivingLicenseImage) {
        this.sDrivingLicenseImage = sDrivingLicenseImage;
    }

    public String getsVehicleImage() {
        return sVehicleImage;
    }

    public void setsVehicleImage(String sVehicleImage) {
        this.sVehicleImage = sVehicleImage;
    }

    public String getsNumberPlateImage() {
        return sNumberPlateImage;
    }

    public void setsNumberPlateImage(String sNumberPlateImage) {
        this.sNumberPlateImage = sNumberPlateImage;
    }

    public String getPimage() {
        return pimage;
    }

    public void setPimage(String pimage) {
        this.pimage = pimage;
    }

    public String getiRequestId() {
        return iRequestId;
    }

    public void setiRequestId(String iRequestId) {
        this.iRequestId = iRequestId;
    }

    public String getsBusinessAddress() {
        return sBusinessAddress;
    }

    public void setsBusinessAddress(String sBusinessAddress) {
        this.sBusinessAddress = sBusinessAddress;
    }

    public String getbIsACVehicle() {
        return bIsACVehicle;
    }

    public void setbIsACVehicle(String bIsACVehicle) {
        this.bIsACVehicle = bIsACVehicle;
    }

    public String getiSeatingCapability() {
        return iSeatingCapability;
    }

    public void setiSeatingCapability(String iSeatingCapability) {
        this.iSeatingCapability = iSeatingCapability;
    }

    public String getbPrefForNonACTrip() {
        return bPrefForNonACTrip;
    }

    public void setbPrefForNonACTrip(String bPrefForNonACTrip) {
        this.bPrefForNonACTrip = bPrefForNonACTrip;
    }

    public String getsMobileNumber() {
        return sMobileNumber;
    }

    public void setsMobileNumber(String sMobileNumber) {
        this.sMobileNumber = sMobileNumber;
    }

    public String getsVehicleRegistrationNumber() {
        return sVehicleRegistrationNumber;
    }

    public void setsVehicleRegistrationNumber(String sVehicleRegistrationNumber) {
        this.sVehicleRegistrationNumber = sVehicleRegistrationNumber;
    }

    public String getsDeviceMobileNumber() {
        return sDeviceMobileNumber;
    }

    public void setsDeviceMobileNumber(String sDeviceMobileNumber) {
        this.sDeviceMobileNumber = sDeviceMobileNumber;
    }

    public String getsVehicleType() {
        return sVehicleType;
    }

    public void setsVehicleType(String sVehicleType) {
        this.sVehicleType = sVehicleType;
    }

    public String getsVehicleModel() {
        return sVehicleModel;
    }

    public void setsVehicleModel(String sVehicleModel) {
        this.sVehicleModel = sVehicleModel;
    }

    public String getsEntityRegistrationAddress() {
        return sEntityRegistrationAddress;
    }

    public void setsEntityRegistrationAddress(String sEntityRegistrationAddress) {
        this.sEntityRegistrationAddress = sEntityRegistrationAddress;
    }

    public String getdCreatedDateTime() {
        return dCreatedDateTime;
    }

    public void setdCreatedDateTime(String dCreatedDateTime) {
        this.dCreatedDateTime = dCreatedDateTime;
    }

    public String getEnrollname() {
        return enrollname;
    }

    public void setEnrollname(String enrollname) {
        this.enrollname = enrollname;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Accessors for the unprefixed first group come last; serialnumber, like count, is text, so
     * leading zeros survive where an int would drop them.
     */
    public String getSerialnumber() {
        return serialnumber;
    }

    public void setSerialnumber(String serialnumber) {
        this.serialnumber = serialnumber;
    }
}
