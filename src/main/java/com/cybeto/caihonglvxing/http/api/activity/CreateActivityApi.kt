/*
 * Collects the fields of an activity-creation request through chained setters, then signs it for
 * the "activity/create" endpoint. Each setter stores its argument as it is in a private nullable
 * field and returns the same instance, so a caller writes one chain of set calls that ends in
 * build(). build() calls the inherited generateSignature() and returns the instance again. No
 * field is checked or given a default here, and anything never set stays null. The instance holds
 * mutable state, so one object stands for one request.
 */
package com.cybeto.caihonglvxing.http.api.activity

import com.cybeto.caihonglvxing.http.api.BaseSignedApi
import com.cybeto.caihonglvxing.http.model.ActivityDetailRequestItem
import com.cybeto.caihonglvxing.http.model.ActivityScheduleRequestItem

class CreateActivityApi : BaseSignedApi() {

    override fun getApi(): String = "activity/create"

    /**
     * The field names stay in snake_case, unlike the camelCase setters, just as in the other
     * request classes of this package, so keep them as they are unless the keys sent to the server
     * are meant to change.
     */
    private var type: Int? = null
    /**
     * has_expense, has_extra_expense and has_refund_policy are Int flags, not Booleans, and their
     * setters pass any number through unchanged.
     */
    private var has_expense: Int? = null
    private var tags: List<Int>? = null
    private var title: String? = null
    private var intro: String? = null
    private var cover_url: String? = null
    /**
     * participant_count is a String while min_participant_count is an Int, so the two counts do
     * not share a type; expense is also a String.
     */
    private var participant_count: String? = null
    private var min_participant_count: Int? = null
    private var expense: String? = null
    private var expense_desc: String? = null
    private var has_extra_expense: Int? = null
    private var extra_expense_desc: String? = null
    private var has_refund_policy: Int? = null
    private var refund_policy: String? = null
    /**
     * details and schedules store the caller's list reference without copying it, so a mutable
     * list changed after the setter runs also changes this request.
     */
    private var details: List<ActivityDetailRequestItem>? = null
    private var schedules: List<ActivityScheduleRequestItem>? = null
    private var gathering_time: String? = null
    private var gathering_place_province: String? = null
    private var gathering_place_city: String? = null
    private var gathering_place_district: String? = null
    private var gathering_place_address: String? = null
    /**
     * Latitude and longitude are set separately, so one can be present while the other is still
     * null.
     */
    private var gathering_place_latitude: Double? = null
    private var gathering_place_longitude: Double? = null
    private var requirements: String? = null
    private var important_notes: String? = null
    private var equipment_suggestions: String? = null
    private var responsibility_statement: String? = null
    private var activity_tips: String? = null

    /**
     * Every setter accepts null, which clears a value set earlier, and returns this so the calls
     * can be chained.
     */
    fun setType(type: Int?): CreateActivityApi {
        this.type = type
        return this
    }

    fun setHasExpense(hasExpense: Int?): CreateActivityApi {
        this.has_expense = hasExpense
        return this
    }

    fun setTags(tags: List<Int>?): CreateActivityApi {
        this.tags = tags
        return this
    }

    fun setTitle(title: String?): CreateActivityApi {
        this.title = title
        return this
    }

    fun setIntro(intro: String?): CreateActivityApi {
        this.intro = intro
        return this
    }

    fun setCoverUrl(coverUrl: String?): CreateActivityApi {
        this.cover_url = coverUrl
        return this
    }

    fun setParticipantCount(count: String?): CreateActivityApi {
        this.participant_count = count
        return this
    }

    fun setMinParticipantCount(count: Int?): CreateActivityApi {
        this.min_participant_count = count
        return this
    }

    fun setExpense(expense: String?): CreateActivityApi {
        this.expense = expense
        return this
    }

    fun setExpenseDesc(desc: String?): CreateActivityApi {
        this.expense_desc = desc
        return this
    }

    fun setHasExtraExpense(hasExtraExpense: Int?): CreateActivityApi {
        this.has_extra_expense = hasExtraExpense
        return this
    }

    fun setExtraExpenseDesc(desc: String?): CreateActivityApi {
        this.extra_expense_desc = desc
        return this
    }

    fun setHasRefundPolicy(hasRefundPolicy: Int?): CreateActivityApi {
        this.has_refund_policy = hasRefundPolicy
        return this
    }

    fun setRefundPolicy(policy: String?): CreateActivityApi {
        this.refund_policy = policy
        return this
    }

    fun setDetails(details: List<ActivityDetailRequestItem>?): CreateActivityApi {
        this.details = details
        return this
    }

    fun setSchedules(schedules: List<ActivityScheduleRequestItem>?): CreateActivityApi {
        this.schedules = schedules
        return this
    }

    fun setGatheringTime(time: String?): CreateActivityApi {
        this.gathering_time = time
        return this
    }

    fun setGatheringPlaceProvince(province: String?): CreateActivityApi {
        this.gathering_place_province = province
        return this
    }

    fun setGatheringPlaceCity(city: String?): CreateActivityApi {
        this.gathering_place_city = city
        return this
    }

    fun setGatheringPlaceDistrict(district: String?): CreateActivityApi {
        this.gathering_place_district = district
        return this
    }

    fun setGatheringPlaceAddress(address: String?): CreateActivityApi {
        this.gathering_place_address = address
        return this
    }

    fun setGatheringPlaceLatitude(latitude: Double?): CreateActivityApi {
        this.gathering_place_latitude = latitude
        return this
    }

    fun setGatheringPlaceLongitude(longitude: Double?): CreateActivityApi {
        this.gathering_place_longitude = longitude
        return this
    }

    fun setRequirements(requirements: String?): CreateActivityApi {
        this.requirements = requirements
        return this
    }

    fun setImportantNotes(notes: String?): CreateActivityApi {
        this.important_notes = notes
        return this
    }

    fun setEquipmentSuggestions(suggestions: String?): CreateActivityApi {
        this.equipment_suggestions = suggestions
        return this
    }

    fun setResponsibilityStatement(statement: String?): CreateActivityApi {
        this.responsibility_statement = statement
        return this
    }

    fun setActivityTips(tips: String?): CreateActivityApi {
        this.activity_tips = tips
        return this
    }

    /**
     * Call this last in the chain: it runs the base class's generateSignature() on this instance
     * and returns the same object for sending.
     */
    fun build(): CreateActivityApi {
        generateSignature()
        return this
    }
}
