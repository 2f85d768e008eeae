package app.filter;

public class FrameHolder {
}
