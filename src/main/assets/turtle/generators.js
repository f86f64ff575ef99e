/**
 * JavaScript generators for the turtle blocks. Each block becomes one call of the app's
 * JSInterface (JavaScriptInterfaceWebView), which records it as an expression for the check.
 * Text arguments are quoted, counts and angles are passed as numbers for the int parameters.
 */
var turtleGen = Blockly.JavaScript.forBlock;

// The start block flips which list (solution or user) the app records the program into.
turtleGen['turtle_start'] = function(block, generator) {
  return 'window.JSInterface.start();\n';
};

turtleGen['turtle_move'] = function(block, generator) {
  return 'window.JSInterface.move(' + generator.quote_(block.getFieldValue('DIRECTION')) + ', ' +
      Number(block.getFieldValue('STEPS')) + ');\n';
};

turtleGen['turtle_turn'] = function(block, generator) {
  return 'window.JSInterface.turn(' + generator.quote_(block.getFieldValue('DIRECTION')) + ', ' +
      Number(block.getFieldValue('DEGREE')) + ');\n';
};

turtleGen['turtle_change_color'] = function(block, generator) {
  return 'window.JSInterface.changeColor(' + generator.quote_(block.getFieldValue('COLOR')) + ');\n';
};

// The app takes the pattern first, then the colour.
turtleGen['turtle_change_pattern'] = function(block, generator) {
  return 'window.JSInterface.changePattern(' + generator.quote_(block.getFieldValue('PATTERN')) + ', ' +
      generator.quote_(block.getFieldValue('COLOR')) + ');\n';
};

// Sticker and emoticon names are asset names under sticker/ and emoticon/.
turtleGen['turtle_play_sticker'] = function(block, generator) {
  return 'window.JSInterface.playSticker(' + generator.quote_(block.getFieldValue('STICKER')) + ');\n';
};

turtleGen['turtle_play_emoticon'] = function(block, generator) {
  return 'window.JSInterface.playEmoticon(' + generator.quote_(block.getFieldValue('EMOTICON')) + ');\n';
};

turtleGen['turtle_speak'] = function(block, generator) {
  return 'window.JSInterface.playTTS(' + generator.quote_(block.getFieldValue('TEXT')) + ');\n';
};
