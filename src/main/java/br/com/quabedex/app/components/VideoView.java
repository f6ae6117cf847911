/*
 * Vertical container holding one Video that show points at a URL and adds. setMaxHeight caps the
 * video and sets the container to that same height.
 */
package br.com.quabedex.app.components;

import br.com.quabedex.app.components.containers.VerticalContainer;

/**
 * VideoView
 */
public class VideoView extends VerticalContainer {

    private static final long serialVersionUID = 1L;
    private final Video video = new Video();

    /**
     * Construtor
     */
    public VideoView() {
        super();
    }

    /**
     * Mostrar o vídeo
     *
     * @param url
     */
    public void show(String url) {
        this.video.setSrc(url);
        this.add(this.video);
    }

    @Override
    public void setMaxHeight(String maxHeight) {
        this.video.setMaxHeight(maxHeight);
        this.setHeight(maxHeight);
    }

}
