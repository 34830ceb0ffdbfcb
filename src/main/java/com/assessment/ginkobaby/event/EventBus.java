/*
 * One process-wide PublishSubject, wrapped so posts from several threads are serialized. Observers
 * get only events posted after they subscribe, on the posting thread unless they switch threads.
 */
package com.assessment.ginkobaby.event;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Hands events from any thread to their observers.
 */
public class EventBus {

    private static final EventBus instance = new EventBus();
    private final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());

    public static EventBus getInstance() {
        return instance;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public <T> Observable<T> observe(Class<T> type) {
        // ofType drops posts of any other class.
        return bus.ofType(type);
    }
}
