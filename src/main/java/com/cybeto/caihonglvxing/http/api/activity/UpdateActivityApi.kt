/*
 * Collects the editable fields of an existing activity for the signed update-and-resubmit request.
 * Each setter writes one private field and returns the same instance, so a caller chains the
 * setters it needs and finishes with build, which runs generateSignature. Every field starts null
 * and stays null unless its setter is called, and passing null to a setter resets that field.
 * Field names stay in snake_case, unlike the camelCase setter parameters.
 */
package com.cybeto.caihonglvxing.http.api.activity

import com.cybeto.caihonglvxing.http.api.BaseSignedApi
import com.cybeto.caihonglvxing.http.model.ActivityDetailRequestItem
import com.cybeto.caihonglvxing.http.model.ActivityScheduleRequestItem

/**
 * desc：修改并重新提交活动接口
 */
class UpdateActivityApi: BaseSignedApi() {
    /** 活动ID */
    private var id: Int? = null

    // ==================== 基本信息 ====================
    /** 活动类型 */
    private var type: Int? = null
    /** 是否有费用 */
    private var has_expense: Int? = null
    /** 标签ID数组 */
    private var tags: List<Int>? = null
    /** 活动标题 */
    private var title: String? = null
    /** 简介 */
    private var intro: String? = null
    /** 封面URL */
    private var cover_url: String? = null
    /** 参与人数说明 */
    private var participant_count: String? = null
    /** 最低成团人数 */
    private var min_participant_count: Int? = null

    // ==================== 费用信息 ====================
    /** 费用 */
    private var expense: String? = null
    /** 费用描述 */
    private var expense_desc: String? = null
    /** 是否有额外费用 */
    private var has_extra_expense: Int? = null
    /** 额外费用描述 */
    private var extra_expense_desc: String? = null
    /** 是否有退款政策 */
    private var has_refund_policy: Int? = null
    /** 退款政策 */
    private var refund_policy: String? = null

    // ==================== 详情 ====================
    /** 活动详情 */
    private var details: List<ActivityDetailRequestItem>? = null

    // ==================== 日程 ====================
    /** 行程安排 */
    private var schedules: List<ActivityScheduleRequestItem>? = null

    // ==================== 集结信息 ====================
    /** 集结时间 */
    private var gathering_time: String? = null
    /** 集结省份 */
    private var gathering_place_province: String? = null
    /** 集结城市 */
    private var gathering_place_city: String? = null
    /** 集结区县 */
    private var gathering_place_district: String? = null
    /** 集结详细地址 */
    private var gathering_place_address: String? = null
    /** 集结纬度 */
    private var gathering_place_latitude: Double? = null
    /** 集结经度 */
    private var gathering_place_longitude: Double? = null

    // ==================== 限制要求 ====================
    /** 限制要求 */
    private var requirements: String? = null

    // ==================== 重要手册 ====================
    /** 重要备注与手册 */
    private var important_notes: String? = null
    /** 装备建议 */
    private var equipment_suggestions: String? = null
    /** 责任声明 */
    private var responsibility_statement: String? = null
    /** 活动贴士 */
    private var activity_tips: String? = null

    override fun getApi() = "activity/update"

    /**
     * id selects which activity is updated; the other fields carry its new content.
     */
    fun setId(id: Int?) = apply { this.id = id }
    fun setType(type: Int?) = apply { this.type = type }
    /**
     * has_expense, has_extra_expense and has_refund_policy are Int flags rather than Boolean, so
     * whatever Int the caller passes is stored without checking.
     */
    fun setHasExpense(hasExpense: Int?) = apply { this.has_expense = hasExpense }
    /**
     * The list reference is stored as given, not copied, so later changes to a mutable list passed
     * here show up in this request.
     */
    fun setTags(tags: List<Int>?) = apply { this.tags = tags }
    fun setTitle(title: String?) = apply { this.title = title }
    fun setIntro(intro: String?) = apply { this.intro = intro }
    fun setCoverUrl(coverUrl: String?) = apply { this.cover_url = coverUrl }
    /**
     * participant_count takes text while min_participant_count takes an Int, and neither is
     * checked against the other.
     */
    fun setParticipantCount(count: String?) = apply { this.participant_count = count }
    fun setMinParticipantCount(count: Int?) = apply { this.min_participant_count = count }
    /**
     * expense is a String, so the amount is kept exactly as typed, with no numeric parsing here.
     */
    fun setExpense(expense: String?) = apply { this.expense = expense }
    fun setExpenseDesc(desc: String?) = apply { this.expense_desc = desc }
    /**
     * Each has_ flag and its description are set independently; nothing here clears a description
     * when its flag changes.
     */
    fun setHasExtraExpense(hasExtraExpense: Int?) = apply { this.has_extra_expense = hasExtraExpense }
    fun setExtraExpenseDesc(desc: String?) = apply { this.extra_expense_desc = desc }
    fun setHasRefundPolicy(hasRefundPolicy: Int?) = apply { this.has_refund_policy = hasRefundPolicy }
    fun setRefundPolicy(policy: String?) = apply { this.refund_policy = policy }
    /**
     * Like setTags, setDetails and setSchedules keep the caller's list references.
     */
    fun setDetails(details: List<ActivityDetailRequestItem>?) = apply { this.details = details }
    fun setSchedules(schedules: List<ActivityScheduleRequestItem>?) = apply { this.schedules = schedules }
    /**
     * gathering_time is stored as a plain String; no date format is checked here.
     */
    fun setGatheringTime(time: String?) = apply { this.gathering_time = time }
    fun setGatheringPlaceProvince(province: String?) = apply { this.gathering_place_province = province }
    fun setGatheringPlaceCity(city: String?) = apply { this.gathering_place_city = city }
    fun setGatheringPlaceDistrict(district: String?) = apply { this.gathering_place_district = district }
    fun setGatheringPlaceAddress(address: String?) = apply { this.gathering_place_address = address }
    /**
     * Latitude and longitude are set separately, so setting only one leaves the other at its
     * previous value or null.
     */
    fun setGatheringPlaceLatitude(latitude: Double?) = apply { this.gathering_place_latitude = latitude }
    fun setGatheringPlaceLongitude(longitude: Double?) = apply { this.gathering_place_longitude = longitude }
    fun setRequirements(requirements: String?) = apply { this.requirements = requirements }
    fun setImportantNotes(notes: String?) = apply { this.important_notes = notes }
    fun setEquipmentSuggestions(suggestions: String?) = apply { this.equipment_suggestions = suggestions }
    fun setResponsibilityStatement(statement: String?) = apply { this.responsibility_statement = statement }
    fun setActivityTips(tips: String?) = apply { this.activity_tips = tips }

    /**
     * Signs once, at the moment it is called; setters run afterwards change fields but do not call
     * generateSignature again, so build belongs last in the chain.
     */
    fun build() = apply {
        generateSignature()
    }
}
