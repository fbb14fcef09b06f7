// Stand-in for the app framework com.grasea.grandroid, which no registry serves: written from the
// app's calls, doing the work on Android's own APIs.
package com.grasea.grandroid.mvp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.HashMap;

/**
 * Makes the presenter that @UsingPresenter names when the activity is created and hands it this
 * activity as its contract.
 */
public class GrandroidActivity<P extends GrandroidPresenter> extends AppCompatActivity {
    private static final HashMap<Class<?>, GrandroidPresenter> singletons = new HashMap<>();
    protected P presenter;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UsingPresenter using = getClass().getAnnotation(UsingPresenter.class);
        if (using != null) {
            if (!using.singleton()) {
                presenter = (P) newPresenter(using.value());
            } else {
                synchronized (singletons) {
                    if (!singletons.containsKey(using.value())) {
                        singletons.put(using.value(), newPresenter(using.value()));
                    }
                    presenter = (P) singletons.get(using.value());
                }
            }
            presenter.setContract(this);
        }
    }

    public P getPresenter() {
        return presenter;
    }

    private static GrandroidPresenter newPresenter(Class<? extends GrandroidPresenter> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make presenter " + type.getName(), e);
        }
    }
}
