/*
 * Keeps one Tag Manager ContainerHolder in a static field, so the code that loads the container
 * and the code that refreshes or reads it share the same instance. getContainerHolder returns null
 * until setContainerHolder has been called. initializeLoadedContainer only attaches its listener
 * once a holder is present.
 */
package analytics.gagtm;

import com.google.android.gms.tagmanager.ContainerHolder;

public class ContainerHolderSingleton {
    private static ContainerHolder sContainerHolder;


    private ContainerHolderSingleton() {
    }

    public static ContainerHolder getContainerHolder() {
        return sContainerHolder;
    }

    public static void setContainerHolder(ContainerHolder containerHolder) {
        sContainerHolder = containerHolder;
    }

    /**
     * Does nothing while no holder has been set.
     */
    public static void initializeLoadedContainer(){
        if(isContainerHolderAvailable()){
            sContainerHolder.setContainerAvailableListener(new ContainerLoadedCallback());
        }
    }

    public static boolean isContainerHolderAvailable(){
        return sContainerHolder != null;
    }

    private static class ContainerLoadedCallback implements ContainerHolder.ContainerAvailableListener {
        @Override
        public void onContainerAvailable(ContainerHolder containerHolder, String containerVersion) {
            // The returned container is not kept. The call is made only for its effect on the
            // holder.
            containerHolder.getContainer();
        }
    }
}
