/*
 * Rebuilds a dial template JSON graph so its managed widgets, layer property definitions,
 * bindings, events and timers match a DanMuPlan. buildDial deep-copies the template, takes
 * prototype nodes from that copy, strips every managed node, and then clones the prototypes once
 * per planned occurrence and animation. An IdAllocator seeded with the template's highest Id gives
 * each clone and its nested nodes new Ids above all existing ones. Order matters: prototypes and
 * the animation seed are captured before stripping, and occurrences are built before animations,
 * because animation triggers look up the coordinate Ids that occurrences record.
 */
package com.pritezo.wearkit.prototb.internal.ability.dial

import org.json.JSONArray
import org.json.JSONObject

/**
 * Rebuilds a dial template graph so that its managed widgets and animations match a plan.
 */
internal object DialTemplateEditor {

    /**
     * Returns a new graph and leaves the argument untouched. Any missing prototype, action, Id or
     * coordinate binding ends in an IllegalArgumentException before the result is returned.
     */
    fun buildDial(template: JSONObject, plan: DanMuPlan): JSONObject {
        // Round-tripping through the string form makes a deep copy, so later edits cannot reach
        // the caller's template.
        val dial = JSONObject(template.toString())
        // The allocator pre-increments, so with a template maximum Id of 57 the first fresh Id is
        // 58.
        val ids = IdAllocator(template.findMaxId())

        val setting = dial.requireObject("Setting")
        val timers = setting.requireArray("Timers")
        val viewModel = dial.requireObject("ViewModel")
        val propertyDefinitions = viewModel.requireObject("PropertyDefinitions")
        val properties = viewModel.requireArray("Properties")
        val events = viewModel.requireArray("Events")
        val children = dial.requireArray("Children")
        // These prototypes are looked up before the stripping below removes them from their
        // containers. They stay referenced here and remain usable as clone sources.
        val bgTemplate = children.requireByName("bg_widget")
        val danmuTemplate = children.requireByName("danmu_widget")
        val bgPositionTemplate = propertyDefinitions.requirePropertyDefinition("x")
        val danmuPositionTemplate = propertyDefinitions.requirePropertyDefinition("x1")
        val bgPropertyTemplate = properties.requireByDefinitionName("x")
        val danmuPropertyTemplate = properties.requireByDefinitionName("x1")
        val danmuTimerTemplate = timers.requireByName("danmu_timer")
        val danmuAddActionTemplate = danmuTimerTemplate
            .requireArray("Actions")
            .findAction("x", "AddValue")
            ?: throw IllegalArgumentException("danmu_timer requires an AddValue action for x")

        // The anim prototype nodes are required only when the plan has animations. A template
        // without them still works for an animation-free plan.
        val hasDanMuAnimation = plan.animations.isNotEmpty()
        val animationSeed = if (hasDanMuAnimation) {
            extractAnimationSeed(children, propertyDefinitions, properties, timers, events)
        } else {
            null
        }

        // Ids are gathered before removal, because the property and event filters below need the
        // Ids of nodes that will already be gone.
        val managedWidgetIds = children.collectIdsByName { it.isWidgetName() || it.isAnimName() }
        val managedPositionIds = propertyDefinitions.collectMatchingIds { it.isLayerName() }
        children.retainMatching { value -> !value.optString("Name").let { it.isWidgetName() || it.isAnimName() } }
        propertyDefinitions.removeMatchingKeys { it.isLayerName() }
        // A binding is dropped if it targets a layer definition or belongs to a removed widget, so
        // no binding refers to a deleted node.
        properties.retainMatching { value ->
            !value.optString("DefinitionName").isLayerName() && value.optLong("WidgetId") !in managedWidgetIds
        }
        // Events of removed widgets go. So does any event whose nested actions set a layer
        // property or are conditioned on a removed definition Id.
        events.retainMatching { value ->
            value.optLong("WidgetId") !in managedWidgetIds && !value.referencesAnyId(managedPositionIds)
        }
        timers.retainMatching { !it.optString("Name").isTimerName() }

        // Maps each widget's coordinateName to its new definition Id so bindings can use it as a
        // trigger coordinate.
        val positionIds = mutableMapOf<String, Long>()
        // Each occurrence adds one widget, one position definition and one X binding, all cloned
        // from the background or danmu prototypes.
        plan.occurrences.forEach { widget ->
            // Occurrence 0 uses the background templates, any other the danmu templates.
            val widgetJson = (if (widget.occurrenceIndex == 0) {
                bgTemplate
            } else {
                danmuTemplate
            }).copyWithFreshIds(ids).also {
                it.put("Name", widget.widgetName)
                it.requireObject("Source").put("Value", widget.imageIndex)
                it.requireObject("Style")
                    .requireObject("Position")
                    .put("X", widget.startX)
                    .put("Y", widget.y)
            }
            children.put(widgetJson)
            val widgetId = widgetJson.getNodeId()

            val positionJson = (if (widget.occurrenceIndex == 0) {
                bgPositionTemplate
            } else {
                danmuPositionTemplate
            }).copyWithFreshIds(ids).also { it.put("Name", widget.coordinateName) }
            // Definitions are keyed by name, so a repeated coordinateName replaces the earlier
            // definition and its entry in positionIds.
            propertyDefinitions.put(widget.coordinateName, positionJson)
            positionIds[widget.coordinateName] = positionJson.getNodeId()

            properties.put(
                (if (widget.occurrenceIndex == 0) {
                    bgPropertyTemplate
                } else {
                    danmuPropertyTemplate
                }).copyWithFreshIds(ids).also {
                    it.put("WidgetId", widgetId)
                    it.put("DefinitionName", widget.coordinateName)
                    // The binding path is overwritten here whatever the prototype held, so it
                    // always drives the widget's X coordinate.
                    it.put("WidgetPropertyPath", "Style.Position.X")
                },
            )
        }

        // Copying without Actions stops the template's AddValue action from being duplicated. The
        // timer also gets a fresh Id and its canonical name.
        val timerJson = danmuTimerTemplate.copyWithoutKey("Actions", ids).also {
            it.put("Name", "danmu_timer")
        }
        val actions = JSONArray()
        // One AddValue action per occurrence moves that occurrence's coordinate. The values are
        // written as strings, for example addValue -3 becomes "-3".
        plan.occurrences.forEach { widget ->
            actions.put(
                danmuAddActionTemplate.copyWithFreshIds(ids).also {
                    it.requireObject("Parameters")
                        .put("property", widget.coordinateName)
                        .put("addValue", widget.addValue.toString())
                        .put("stepCount", widget.stepCount.toString())
                },
            )
        }
        timerJson.put("Actions", actions)
        timers.put(timerJson)

        // Null here means the plan had no animations, so no anim widgets, events or anim timer are
        // produced.
        if (animationSeed != null) {
            val animationActions = JSONArray()
            plan.animations.forEach { animation ->
                val widgetJson = animationSeed.widget.copyWithFreshIds(ids).also {
                    it.put("Name", animation.widgetName)
                    it.put("FrameCount", animation.frameCount)
                    it.put("Interval", animation.intervalMs)
                    it.requireObject("Source").put("Value", animation.sourceIndex)
                    it.requireObject("Style")
                        .requireObject("Position")
                        .put("X", animation.x)
                        .put("Y", animation.y)
                }
                children.put(widgetJson)
                val widgetId = widgetJson.getNodeId()

                propertyDefinitions.put(
                    animation.visibilityName,
                    animationSeed.visibilityDefinition.copyWithFreshIds(ids).also {
                        it.put("Name", animation.visibilityName)
                    },
                )
                propertyDefinitions.put(
                    animation.frameName,
                    animationSeed.frameDefinition.copyWithFreshIds(ids).also {
                        it.put("Name", animation.frameName)
                    },
                )
                properties.put(
                    animationSeed.visibilityProperty.copyWithFreshIds(ids).also {
                        it.put("WidgetId", widgetId)
                        it.put("DefinitionName", animation.visibilityName)
                        it.put("WidgetPropertyPath", "Visible")
                    },
                )
                properties.put(
                    animationSeed.frameProperty.copyWithFreshIds(ids).also {
                        it.put("WidgetId", widgetId)
                        it.put("DefinitionName", animation.frameName)
                        it.put("WidgetPropertyPath", "CurrentFrame")
                    },
                )

                // Throws IllegalArgumentException when a binding's coordinateName is not the
                // coordinateName of any planned widget.
                val coordinateId = requireNotNull(positionIds[animation.coordinateName])
                // Each animation adds two actions, one for visibility and one for frame. Both fire
                // only when the bound widget coordinate equals encodedTrigger.
                animationActions.put(
                    animationSeed.visibilityAction.withWidgetCondition(
                        ids = ids,
                        targetName = animation.visibilityName,
                        coordinateDefinitionId = coordinateId,
                        triggerValue = animation.encodedTrigger,
                    ),
                )
                animationActions.put(
                    animationSeed.frameAction.withWidgetCondition(
                        ids = ids,
                        targetName = animation.frameName,
                        coordinateDefinitionId = coordinateId,
                        triggerValue = animation.encodedTrigger,
                    ),
                )

                // The completion event is rebuilt for the new widget with a single action aimed at
                // this animation's own visibility definition. The template's other completion
                // actions are dropped.
                val completionJson = animationSeed.completionEvent.copyWithoutKey("Actions", ids).also {
                    it.put("WidgetId", widgetId)
                }
                completionJson.put(
                    "Actions",
                    JSONArray().put(
                        animationSeed.completionAction.copyWithFreshIds(ids).also {
                            it.requireObject("Parameters").put("property", animation.visibilityName)
                        },
                    ),
                )
                events.put(completionJson)
            }

            // The anim timer takes PeriodMs from the newly built danmu timer so both tick
            // together. org.json's get throws a JSONException if that key is absent.
            val animationTimer = animationSeed.timer.copyWithoutKey("Actions", ids).apply {
                put("Name", "anim_timer")
                put("PeriodMs", timerJson.get("PeriodMs"))
                put(
                    "Actions",
                    animationActions,
                )
            }
            timers.put(animationTimer)
        }

        return dial
    }

    /**
     * Shorthand for getNodeId, used by the Id collectors and the seed checks.
     */
    private val JSONObject.id: Long
        get() = getNodeId()

    /**
     * Requires an Id key. getLong also throws a JSONException when the value cannot be read as a
     * number.
     */
    private fun JSONObject.getNodeId(): Long {
        require(has("Id")) { "managed graph node requires Id" }
        return getLong("Id")
    }

    /**
     * Holds the anim prototype nodes from the template. Each one is cloned per planned animation
     * and never put into the result directly.
     */
    private data class AnimationSeed(
        val widget: JSONObject,
        val visibilityDefinition: JSONObject,
        val frameDefinition: JSONObject,
        val visibilityProperty: JSONObject,
        val frameProperty: JSONObject,
        val timer: JSONObject,
        val visibilityAction: JSONObject,
        val frameAction: JSONObject,
        val completionEvent: JSONObject,
        val completionAction: JSONObject,
    )

    /**
     * Validates the anim prototype structure and collects its nodes. Only the first match of each
     * name is used.
     */
    private fun extractAnimationSeed(
        children: JSONArray,
        propertyDefinitions: JSONObject,
        properties: JSONArray,
        timers: JSONArray,
        events: JSONArray,
    ): AnimationSeed {
        val widget = children.requireByName("anim")
        require(widget.optString("WidgetType") == "GifWidget") { "anim must be a GifWidget" }
        val visibilityDefinition = propertyDefinitions.requirePropertyDefinition("vis")
        val frameDefinition = propertyDefinitions.requirePropertyDefinition("frame")
        val visibilityProperty = properties.requireByDefinitionName("vis")
        val frameProperty = properties.requireByDefinitionName("frame")
        val timer = timers.requireByName("anim_timer")
        val timerActions = timer.requireArray("Actions")
        val visibilityAction = timerActions.findAction("vis", "SetValue")
            ?: throw IllegalArgumentException("anim_timer requires a SetValue action for vis")
        val frameAction = timerActions.findAction("frame", "SetValue")
            ?: throw IllegalArgumentException("anim_timer requires a SetValue action for frame")
        /**
         * Only the presence of the trigger condition is checked here. withWidgetCondition later
         * overwrites its target and value for each animation.
         */
        require(
            visibilityAction.has("ConditionTargetPropertyDefinitionId") &&
                visibilityAction.has("ConditionValue"),
        ) { "anim_timer vis action requires a trigger condition" }
        require(
            frameAction.has("ConditionTargetPropertyDefinitionId") && frameAction.has("ConditionValue"),
        ) { "anim_timer frame action requires a trigger condition" }
        val widgetId = widget.id
        /**
         * The completion event is matched by the anim widget's Id together with the
         * GifLoopPlayCompleted event type.
         */
        val completionEvent = events.findFirstObject {
            it.optLong("WidgetId") == widgetId &&
                it.optString("EventType") == "GifLoopPlayCompleted"
        } ?: throw IllegalArgumentException("anim requires a completion event")
        val completionAction = completionEvent.requireArray("Actions").findAction("vis", "SetValue")
            ?: throw IllegalArgumentException("anim completion event requires a SetValue action for vis")
        /**
         * The bindings must belong to the anim widget, so that each clone can be rebound to its
         * new widget's Id.
         */
        require(
            visibilityProperty.optLong("WidgetId") == widgetId &&
                frameProperty.optLong("WidgetId") == widgetId,
        ) { "anim properties must reference the anim widget" }
        return AnimationSeed(
            widget = widget,
            visibilityDefinition = visibilityDefinition,
            frameDefinition = frameDefinition,
            visibilityProperty = visibilityProperty,
            frameProperty = frameProperty,
            timer = timer,
            visibilityAction = visibilityAction,
            frameAction = frameAction,
            completionEvent = completionEvent,
            completionAction = completionAction,
        )
    }

    private fun JSONObject.requireObject(key: String): JSONObject =
        optJSONObject(key) ?: throw IllegalArgumentException("template requires object $key")

    private fun JSONObject.requireArray(key: String): JSONArray =
        optJSONArray(key) ?: throw IllegalArgumentException("template requires array $key")

    /**
     * Returns the first object whose Name matches. Later duplicates are ignored.
     */
    private fun JSONArray.requireByName(name: String): JSONObject =
        findFirstObject { it.optString("Name") == name } ?: throw IllegalArgumentException("template requires $name")

    private fun JSONArray.requireByDefinitionName(name: String): JSONObject =
        findFirstObject { it.optString("DefinitionName") == name }
            ?: throw IllegalArgumentException("template requires property $name")

    private fun JSONObject.requirePropertyDefinition(name: String): JSONObject =
        optJSONObject(name) ?: throw IllegalArgumentException("template requires property definition $name")

    /**
     * Clones an action with fresh Ids, retargets it at targetName and enables a WidgetCoord
     * condition on the given definition Id and value.
     */
    private fun JSONObject.withWidgetCondition(
        ids: IdAllocator,
        targetName: String,
        coordinateDefinitionId: Long,
        triggerValue: Int,
    ): JSONObject = copyWithFreshIds(ids).apply {
        requireObject("Parameters").put("property", targetName)
        put("EnableCondition", true)
        put("ConditionTargetPropertyDefinitionId", coordinateDefinitionId)
        put("ConditionValue", triggerValue)
        put("ConditionValueTypeName", "WidgetCoord")
    }

    /**
     * An action matches only when both its ActionType and its Parameters.property equal the
     * arguments.
     */
    private fun JSONArray.findAction(property: String, actionType: String): JSONObject? =
        findFirstObject { action ->
            action.optString("ActionType") == actionType &&
                action.optJSONObject("Parameters")?.optString("property") == property
        }

    /**
     * Entries that are not JSON objects are skipped, not treated as a failure.
     */
    private fun JSONArray.findFirstObject(predicate: (JSONObject) -> Boolean): JSONObject? {
        for (index in 0 until length()) {
            val value = optJSONObject(index)
            if (value != null && predicate(value)) return value
        }
        return null
    }

    /**
     * A matching item without an Id throws through the id accessor instead of being skipped.
     */
    private fun JSONArray.collectIdsByName(predicate: (String) -> Boolean): Set<Long> {
        val result = mutableSetOf<Long>()
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            if (predicate(item.optString("Name"))) result.add(item.id)
        }
        return result
    }

    /**
     * Entries that are not objects are always kept. The array is emptied from the end and
     * refilled, which keeps the retained entries in their original order.
     */
    private fun JSONArray.retainMatching(predicate: (JSONObject) -> Boolean) {
        val retained = mutableListOf<Any>()
        for (index in 0 until length()) {
            val item = get(index)
            if (item !is JSONObject || predicate(item)) retained.add(item)
        }
        while (length() > 0) remove(length() - 1)
        retained.forEach { put(it) }
    }

    /**
     * A definition counts as a match when its key or its Name field matches. That is the same test
     * removeMatchingKeys uses, so the collected Ids are exactly those of the removed definitions.
     */
    private fun JSONObject.collectMatchingIds(predicate: (String) -> Boolean): Set<Long> {
        val result = mutableSetOf<Long>()
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val item = optJSONObject(key) ?: continue
            if (predicate(key) || predicate(item.optString("Name"))) result.add(item.id)
        }
        return result
    }

    /**
     * The key set is copied to a list first so that removing entries does not change the set being
     * iterated.
     */
    private fun JSONObject.removeMatchingKeys(predicate: (String) -> Boolean) {
        keys().asSequence().toList().forEach { key ->
            val item = optJSONObject(key)
            if (predicate(key) || predicate(item?.optString("Name").orEmpty())) remove(key)
        }
    }

    // True when the node or any nested node targets a layer property or is conditioned on one of [ids].
    private fun Any?.referencesAnyId(ids: Set<Long>): Boolean = when (this) {
        is JSONObject -> {
            // && binds tighter than ||, so there are three alternatives: a layer property target,
            // a condition on one of ids, or any nested match.
            optJSONObject("Parameters")?.optString("property")?.isLayerName() == true ||
                has("ConditionTargetPropertyDefinitionId") &&
                optLong("ConditionTargetPropertyDefinitionId") in ids ||
                keys().asSequence().any { key -> get(key).referencesAnyId(ids) }
        }
        is JSONArray -> (0 until length()).any { get(it).referencesAnyId(ids) }
        else -> false
    }

    /**
     * Both bare prototype names and numbered danmu widget names count as managed.
     */
    private fun String.isWidgetName(): Boolean = this == "bg_widget" || this == "danmu_widget" ||
        startsWith("danmu_widget_")

    /**
     * Covers the anim prototype and every name starting with "anim_".
     */
    private fun String.isAnimName(): Boolean = this == "anim" || startsWith("anim_")

    /**
     * Layer names are x, x followed by digits (so "x12" matches but "xa" does not), and vis and
     * frame with or without a suffix.
     */
    private fun String.isLayerName(): Boolean {
        return this == "x" || matches(Regex("""x[0-9]+""")) || this == "vis" || startsWith("vis_") ||
            this == "frame" || startsWith("frame_")
    }

    /**
     * Both prototype timers and suffixed anim timers are removed before the single danmu and anim
     * timers are rebuilt.
     */
    private fun String.isTimerName(): Boolean =
        this == "danmu_timer" || this == "anim_timer" || startsWith("anim_timer_")

    // Hands out Ids counting up from the highest Id found in the template.
    private class IdAllocator(private var next: Long) {
        // Pre-increments, so the seed value itself is never handed out. The guard stops the
        // counter before it would overflow.
        fun allocateId(): Long {
            require(next < Long.MAX_VALUE) { "template Id space is exhausted" }
            return ++next
        }
    }

    /**
     * The clone is deep, and every Id inside it, at any depth, is replaced.
     */
    private fun JSONObject.copyWithFreshIds(ids: IdAllocator): JSONObject =
        JSONObject(toString()).also { it.refreshIds(ids) }

    /**
     * The key is removed before renumbering, so Ids under the removed key use no allocator values.
     */
    private fun JSONObject.copyWithoutKey(key: String, ids: IdAllocator): JSONObject =
        JSONObject(toString()).also {
            it.remove(key)
            it.refreshIds(ids)
        }

    /**
     * Keys are snapshotted because put modifies the object during traversal. Nested values are
     * renumbered in key iteration order.
     */
    private fun Any?.refreshIds(ids: IdAllocator) {
        when (this) {
            is JSONObject -> keys().asSequence().toList().forEach { key ->
                if (key == "Id") put(key, ids.allocateId()) else get(key).refreshIds(ids)
            }
            is JSONArray -> for (index in 0 until length()) get(index).refreshIds(ids)
        }
    }

    /**
     * Ids may be numbers or numeric strings. With Ids 3, "12" and a nested 40, the result is 40.
     * Folds start at 0, so negative Ids never lower the seed below 0.
     */
    private fun Any?.findMaxId(): Long = when (this) {
        is JSONObject -> keys().asSequence().fold(0L) { max, key ->
            val value = get(key)
            val ownId = if (key == "Id") {
                when (value) {
                    is Number -> value.toLong()
                    else -> value.toString().toLongOrNull() ?: throw IllegalArgumentException("Id must be numeric")
                }
            } else {
                0L
            }
            maxOf(max, ownId, value.findMaxId())
        }
        is JSONArray -> (0 until length()).fold(0L) { max, index -> maxOf(max, get(index).findMaxId()) }
        else -> 0L
    }
}
