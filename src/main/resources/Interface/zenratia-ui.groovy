// The "paper" style of the Zenratia GUI: dark ink on light paper.

import com.simsilica.lemur.*;
import com.simsilica.lemur.Button.ButtonAction;
import com.simsilica.lemur.component.*;

def paper = color(0.93, 0.89, 0.78, 0.95)
def darkPaper = color(0.80, 0.72, 0.55, 1)
def light = color(1, 0.98, 0.92, 1)
def ink = color(0.15, 0.10, 0.05, 1)
def highlight = color(0.55, 0.20, 0.10, 1)

def paperBackground = new QuadBackgroundComponent(paper)
paperBackground.setMargin(10, 10)

def pressedCommand = new Command<Button>() {
        public void execute( Button source ) {
            if( source.isPressed() ) {
                source.move(1, -1, 0);
            } else {
                source.move(-1, 1, 0);
            }
        }
    };
def stdButtonCommands = [
        (ButtonAction.Down):[pressedCommand],
        (ButtonAction.Up):[pressedCommand]
    ];

selector( "paper" ) {
    fontSize = 16
    color = ink
}

selector( "label", "paper" ) {
    insets = new Insets3f(2, 2, 2, 2)
    color = ink
}

// Containers with these ids get no layout from Lemur's "container" defaults
selector( "window", "paper" ) {
    layout = new SpringGridLayout()
    background = paperBackground.clone()
}

selector( "popup", "paper" ) {
    layout = new SpringGridLayout()
    background = paperBackground.clone()
}

selector( "optionPanel", "paper" ) {
    background = paperBackground.clone()
}

selector( "title", "paper" ) {
    fontSize = 20
    color = ink
    insets = new Insets3f(2, 2, 8, 2)
}

selector( "window.title", "paper" ) {
    fontSize = 20
    color = ink
    insets = new Insets3f(2, 2, 8, 2)
}

selector( "button", "paper" ) {
    background = new QuadBackgroundComponent(darkPaper)
    background.setMargin(6, 2)
    color = ink
    highlightColor = highlight
    focusColor = highlight
    insets = new Insets3f(2, 2, 2, 2)
    buttonCommands = stdButtonCommands
}

selector( "textField", "paper" ) {
    background = new QuadBackgroundComponent(light)
    background.setMargin(2, 2)
    color = ink
    insets = new Insets3f(2, 2, 2, 2)
}

selector( "spinner.value", "paper" ) {
    background = new QuadBackgroundComponent(light)
    color = ink
}

selector( "checkbox", "paper" ) {
    def on = new IconComponent("/com/simsilica/lemur/icons/Glass-check-on.png", 1f, 0, 0, 1f, false)
    on.setMargin(5, 0)
    def off = new IconComponent("/com/simsilica/lemur/icons/Glass-check-off.png", 1f, 0, 0, 1f, false)
    off.setMargin(5, 0)
    onView = on
    offView = off
    color = ink
}

selector( "slider", "paper" ) {
    background = new QuadBackgroundComponent(darkPaper)
    insets = new Insets3f(1, 3, 1, 2)
}

selector( "slider.thumb.button", "paper" ) {
    text = "[]"
}

selector( "slider.left.button", "paper" ) {
    text = "-"
}

selector( "slider.right.button", "paper" ) {
    text = "+"
}

selector( "tab.button", "paper" ) {
    background = new QuadBackgroundComponent(darkPaper)
    background.setMargin(6, 2)
    color = ink
    insets = new Insets3f(4, 2, 0, 2)
}

selector( "rollup", "paper" ) {
    background = new QuadBackgroundComponent(darkPaper)
}

// Text drawn straight over the 3D scene
selector( "hud.label", "paper" ) {
    color = color(1, 1, 1, 1)
    shadowColor = color(0, 0, 0, 1)
}
