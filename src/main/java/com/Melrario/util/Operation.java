/*
 * Tracks the lifecycle of one operation: an id, a Result, cancelled, closed and completed flags,
 * and two listener sets notified synchronously on the calling thread. Closing marks the operation
 * closed and calls every OnCloseListener. It happens through close(), through cancel(), or through
 * setCompleted() when closeOnComplete was set first. notifyProgress forwards a value to every
 * ProgressListener. resetState restores the flags and result to their initial values but keeps
 * listeners and tag.
 */
package com.Melrario.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Операция
 */
public class Operation {
    private int id;
    private Result result;
    /**
     * Sets mean subscribing the same listener twice registers it once, and notification order is
     * unspecified.
     */
    private Set<OnCloseListener> onCloseListeners = new HashSet<OnCloseListener>();
    private Set<ProgressListener> progressListeners = new HashSet<ProgressListener>();
    private boolean cancelled;
    private boolean closed;
    private boolean completed;
    private boolean closeOnComplete;
    /**
     * Имя операции
     */
    private String tag;

    public Operation() {
        resetState();
    }

    /**
     * Passes the value through unchanged with no range check; with no subscribers nothing happens.
     */
    public void notifyProgress(int progress) {
        for (ProgressListener progressListener : progressListeners) {
            progressListener.updateProgress(progress);
        }
    }

    public void subscribeOnCloseListener(OnCloseListener listener) {
        onCloseListeners.add(listener);
    }

    /**
     * Удаляет слушатель об окончании операции
     *
     * @param listener подписчик
     */
    public void removeOnCloseListener(OnCloseListener listener) {
        onCloseListeners.remove(listener);
    }

    /**
     * Подписывает слушатель на уведомления о ходе операции
     *
     * @param progressListener подписчик
     */
    public void subscribeProgressListener(ProgressListener progressListener) {
        progressListeners.add(progressListener);
    }

    /**
     * Удаляет подписчик
     *
     * @param progressListener слушатель, который подписан
     */
    public void removeProgressListener(ProgressListener progressListener) {
        progressListeners.remove(progressListener);
    }

    public int getId() {
        return id;
    }

    /**
     * Сброс состояния
     */
    public void resetState() {
        // Operation does not override hashCode, so this is the object's identity hash and stays
        // the same across resets.
        this.id = this.hashCode();
        this.result = Result.IDLE;
        this.cancelled = false;
        this.closed = false;
        this.completed = false;
        this.closeOnComplete = false;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public void cancel() {
        // Set before close() so that close listeners already see isCancelled() as true.
        this.cancelled = true;
        close();
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Закрывает операцию и уведомляет слушателей
     */
    public void close() {
        // Set before notifying so listeners see isClosed() as true; nothing guards repeat calls,
        // so each call notifies all listeners again.
        this.closed = true;
        for (OnCloseListener listener : onCloseListeners) {
            listener.onOperationClosed(this);
        }
    }

    public boolean isClosed() {
        return this.closed;
    }

    public void setCompleted() {
        this.completed = true;
        // Closing depends on call order: setCloseOnComplete(true) then setCompleted() closes, but
        // setting the flag after completion does not.
        if (isCloseOnComplete()) close();
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCloseOnComplete(boolean closeOnComplete) {
        this.closeOnComplete = closeOnComplete;
    }

    public boolean isCloseOnComplete() {
        return closeOnComplete;
    }

    /**
     * Получает имя операции
     *
     * @return Имя операции
     */
    public String getTag() {
        return this.tag;
    }

    /**
     * Задает имя операции
     */
    public void setTag(String value) {
        this.tag = value;
    }

    @Override
    public String toString() {
        // With id 42 and tag "load" this gives "[Opeartion id:42 tag:load]"; a null tag prints as
        // "null".
        return String.format("[Opeartion id:%d tag:%s]", getId(), getTag());
    }

    /**
     * О закрытии операции
     */
    public interface OnCloseListener {
        /**
         * Срабатывает при закрытии операции
         *
         * @param operation операция
         */
        void onOperationClosed(Operation operation);
    }

    /**
     * Для уведомления о ходе операции
     */
    public interface ProgressListener {

        /**
         * Немного сделано
         */
        void updateProgress(int progress);
    }
}
