/*
 * Groups fields named for one call record as a plain mutable bean: cell identity, operator, signal
 * readings, coordinates and timing taken at the start and at the end of a call, plus device
 * details, roaming flags, a rating and free text. Every field starts null, and each setter stores
 * its argument unchanged. No setter parses, range-checks or compares start and end values, so
 * callers can fill the object piece by piece and read back exactly what they put in.
 */
package com.zenvavex.mycall.data;

/**
 * Has only the implicit no-argument constructor, so an instance is built empty and populated
 * through the setters in any order.
 */
public class FeedBackDto {

    /**
     * Paired start_/end_ fields hold the same kind of reading taken twice, but nothing here ties a
     * pair together, so an end value can be set while its start value stays null. This one is
     * spelled start_celId while its partner is end_cellId, and the accessors keep each spelling,
     * so callers use getStart_celId but getEnd_cellId.
     */
    private String start_celId;
    private String end_cellId;
    /**
     * The code, network and area fields are kept as strings rather than numbers, so comparisons
     * between them are textual: "01" and "1" are different values here.
     */
    private String start_mcc;
    private String end_mcc;
    private String start_mnc;
    private String end_mnc;
    private String start_lac;
    private String end_lac;
    private String start_operator_name;
    private String end_operator_name;
    private String start_signal_strength;
    private String end_signal_strength;
    /**
     * Stored only as given; the class computes nothing from start_signal_strength and
     * end_signal_strength, so whoever fills the object must set this too or it stays null.
     */
    private String average_signal_strength;
    /**
     * Times and duration are strings with no format enforced, and call_duration is not derived
     * from the two timestamps, so the three can disagree if they are set independently.
     */
    private String start_time_of_call;
    private String end_time_of_call;
    private String call_duration;
    private String call_drop;

    /**
     * A second start/end signal pair, independent of start_signal_strength and end_signal_strength
     * above; neither pair is computed from the other.
     */
    private String start_cell_signal_strength;
    private String end_cell_signal_strength;

    private String network_type;
    private String phone_type;

    private String rating;
    /**
     * The only Integer field, so null means unset; unboxing it into an int without a null check
     * throws NullPointerException. The feedback table's in_out column is declared TEXT, so writing
     * it there means turning it into a string.
     */
    private Integer in_out;
    private String rating_time;

    private String deviceId;
    private String device_model;
    private String device_manufacturer;
    /**
     * Coordinates stay as text, so this class neither rounds nor validates them, and any
     * arithmetic on them needs parsing first.
     */
    private String start_lon;
    private String end_lon;
    private String start_lat;
    private String end_lat;

    /**
     * A second, independent set of start/end coordinates beside start_lon through end_lat; the
     * phone_data table keeps its CDMA coordinates in separate columns added at schema version 7.
     */
    private String start_cdma_lon;
    private String end_cdma_lon;
    private String start_cdma_lat;
    private String end_cdma_lat;

    /**
     * These three flags are boxed Booleans with three states: null when never set, otherwise true
     * or false. The is_dual_sim, is_roaming and is_network_roaming columns in phone_data are TEXT,
     * so a flag must be converted to text before it is stored there.
     */
    private Boolean is_dual;
    private Boolean is_roaming;
    private Boolean is_network_roaming;
    private String altitude;
    private String speed;

    private String os_version;

    /**
     * Two free-text fields with no length limit and no trimming, so an empty string and null stay
     * distinct values.
     */
    private String comment;
    private String additional_info;

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    /**
     * Returns the stored boxed value as it is, which may be null.
     */
    public Integer getIn_out() {
        return in_out;
    }

    public void setIn_out(Integer in_out) {
        this.in_out = in_out;
    }

    public String getRating_time() {
        return rating_time;
    }

    public void setRating_time(String rating_time) {
        this.rating_time = rating_time;
    }

    public String getCall_drop() {
        return call_drop;
    }

    public void setCall_drop(String call_drop) {
        this.call_drop = call_drop;
    }

    public String getAdditional_info() {
        return additional_info;
    }

    public void setAdditional_info(String additional_info) {
        this.additional_info = additional_info;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getStart_time_of_call() {
        return start_time_of_call;
    }

    public void setStart_time_of_call(String start_time_of_call) {
        this.start_time_of_call = start_time_of_call;
    }

    public String getEnd_time_of_call() {
        return end_time_of_call;
    }

    public void setEnd_time_of_call(String end_time_of_call) {
        this.end_time_of_call = end_time_of_call;
    }

    public String getCall_duration() {
        return call_duration;
    }

    public void setCall_duration(String call_duration) {
        this.call_duration = call_duration;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDevice_model() {
        return device_model;
    }

    public void setDevice_model(String device_model) {
        this.device_model = device_model;
    }

    public String getDevice_manufacturer() {
        return device_manufacturer;
    }

    public void setDevice_manufacturer(String device_manufacturer) {
        this.device_manufacturer = device_manufacturer;
    }

    public String getStart_celId() {
        return start_celId;
    }

    public void setStart_celId(String start_celId) {
        this.start_celId = start_celId;
    }

    public String getEnd_cellId() {
        return end_cellId;
    }

    public void setEnd_cellId(String end_cellId) {
        this.end_cellId = end_cellId;
    }

    public String getStart_mcc() {
        return start_mcc;
    }

    public void setStart_mcc(String start_mcc) {
        this.start_mcc = start_mcc;
    }

    public String getEnd_mcc() {
        return end_mcc;
    }

    public void setEnd_mcc(String end_mcc) {
        this.end_mcc = end_mcc;
    }

    public String getStart_mnc() {
        return start_mnc;
    }

    public void setStart_mnc(String start_mnc) {
        this.start_mnc = start_mnc;
    }

    public String getEnd_mnc() {
        return end_mnc;
    }

    public void setEnd_mnc(String end_mnc) {
        this.end_mnc = end_mnc;
    }

    public String getStart_lac() {
        return start_lac;
    }

    public void setStart_lac(String start_lac) {
        this.start_lac = start_lac;
    }

    public String getEnd_lac() {
        return end_lac;
    }

    public void setEnd_lac(String end_lac) {
        this.end_lac = end_lac;
    }

    public String getStart_operator_name() {
        return start_operator_name;
    }

    public void setStart_operator_name(String start_operator_name) {
        this.start_operator_name = start_operator_name;
    }

    public String getEnd_operator_name() {
        return end_operator_name;
    }

    public void setEnd_operator_name(String end_operator_name) {
        this.end_operator_name = end_operator_name;
    }

    public String getStart_signal_strength() {
        return start_signal_strength;
    }

    public void setStart_signal_strength(String start_signal_strength) {
        this.start_signal_strength = start_signal_strength;
    }

    public String getEnd_signal_strength() {
        return end_signal_strength;
    }

    public void setEnd_signal_strength(String end_signal_strength) {
        this.end_signal_strength = end_signal_strength;
    }

    public String getAverage_signal_strength() {
        return average_signal_strength;
    }

    public void setAverage_signal_strength(String average_signal_strength) {
        this.average_signal_strength = average_signal_strength;
    }

    public String getPhone_type() {
        return phone_type;
    }

    public void setPhone_type(String phone_type) {
        this.phone_type = phone_type;
    }

    public String getNetwork_type() {
        return network_type;
    }

    public void setNetwork_type(String network_type) {
        this.network_type = network_type;
    }

    public String getStart_cell_signal_strength() {
        return start_cell_signal_strength;
    }

    public void setStart_cell_signal_strength(String start_cell_signal_strength) {
        this.start_cell_signal_strength = start_cell_signal_strength;
    }

    public String getEnd_cell_signal_strength() {
        return end_cell_signal_strength;
    }

    public void setEnd_cell_signal_strength(String end_cell_signal_strength) {
        this.end_cell_signal_strength = end_cell_signal_strength;
    }

    public String getStart_lon() {
        return start_lon;
    }

    public void setStart_lon(String start_lon) {
        this.start_lon = start_lon;
    }

    public String getStart_lat() {
        return start_lat;
    }

    public void setStart_lat(String start_lat) {
        this.start_lat = start_lat;
    }

    public String getEnd_lon() {
        return end_lon;
    }

    public void setEnd_lon(String end_lon) {
        this.end_lon = end_lon;
    }

    public String getEnd_lat() {
        return end_lat;
    }

    public void setEnd_lat(String end_lat) {
        this.end_lat = end_lat;
    }

    /**
     * Returns Boolean, not boolean, so a condition such as if (dto.getIs_dual()) throws
     * NullPointerException when the flag was never set.
     */
    public Boolean getIs_dual() {
        return is_dual;
    }

    public void setIs_dual(Boolean is_dual) {
        this.is_dual = is_dual;
    }

    public String getAltitude() {
        return altitude;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getOs_version() {
        return os_version;
    }

    public void setOs_version(String os_version) {
        this.os_version = os_version;
    }

    /**
     * Like getIs_dual, the result can be null, so compare it with Boolean.TRUE.equals(...) when an
     * unset flag should count as false.
     */
    public Boolean getIs_roaming() {
        return is_roaming;
    }

    public void setIs_roaming(Boolean is_roaming) {
        this.is_roaming = is_roaming;
    }

    public Boolean getIs_network_roaming() {
        return is_network_roaming;
    }

    public void setIs_network_roaming(Boolean is_network_roaming) {
        this.is_network_roaming = is_network_roaming;
    }

    public String getStart_cdma_lon() {
        return start_cdma_lon;
    }

    public void setStart_cdma_lon(String start_cdma_lon) {
        this.start_cdma_lon = start_cdma_lon;
    }

    public String getStart_cdma_lat() {
        return start_cdma_lat;
    }

    public void setStart_cdma_lat(String start_cdma_lat) {
        this.start_cdma_lat = start_cdma_lat;
    }

    public String getEnd_cdma_lon() {
        return end_cdma_lon;
    }

    public void setEnd_cdma_lon(String end_cdma_lon) {
        this.end_cdma_lon = end_cdma_lon;
    }

    public String getEnd_cdma_lat() {
        return end_cdma_lat;
    }

    public void setEnd_cdma_lat(String end_cdma_lat) {
        this.end_cdma_lat = end_cdma_lat;
    }
}
