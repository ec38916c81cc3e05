/*
 * Synchronized wrapper over java.util.Stack that holds each element at most once: push first
 * removes an equal item, so pushing it again moves it to the top. Its methods lock this instance,
 * not BlockMap's monitor.
 */
package com.android.util.blockcollections;

import com.velnorel.android.rss.debug.Debugger;

import java.util.Stack;

public class RequestStack<E>{
    private final Stack<E> stack=new Stack<E>();

    public synchronized boolean empty() {
        return stack.empty();
    }

    public synchronized E peek() {
        return stack.peek();
    }

    public synchronized E pop() {
        return stack.pop();
    }

    public synchronized boolean remove(E item) {
        return stack.remove(item);
    }

    public synchronized E push(E item){
    	remove(item);
        return stack.push(item);
    }

    public synchronized int search(Object o) {
        return stack.search(o);
    }

    public synchronized E[] toArray(E[] a) {
        return stack.toArray(a);
    }

    /**
     * Pushing 0 to 9 and then 20 down to 1 moves 1 to 9 up, so after removing 5 the pops run 1 to
     * 4, then 6 to 20, then 0.
     */
    public static void main(String[] args) {
        RequestStack<Integer> request=new RequestStack<Integer>();
        for(int i=0;i<10;i++){
            request.push(i);
        }
        for(int i=20;i>0;i--){
            request.push(i);
        }
        request.remove(5);
        while(!request.empty()){
            Debugger.print(""+request.pop());
        }
    }
    
}
