/*
 * Read-only access to a repeated list of _HsdHabit entries, implemented by both _HsdHabitList and
 * its Builder.
 */
package com.pritezo.wearkit.prototb.internal.pb;

import com.google.protobuf.MessageLiteOrBuilder;

import java.util.List;

public interface _HsdHabitListOrBuilder extends MessageLiteOrBuilder {
    _HsdHabit getItems(int i);

    int getItemsCount();

    List<_HsdHabit> getItemsList();
}
